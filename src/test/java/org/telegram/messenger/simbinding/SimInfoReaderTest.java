/*
 * Runs SimInfoReader against Robolectric shadows of the telephony services. One test sets up a
 * ready SIM in slot 0 and grants phone-state permission. It expects a snapshot with subscription 7
 * and its carrier name, plus a diagnostic list with the MCC/MNC and a count of ready SIMs. The
 * other expects a no-telephony status, or an absent status, with no subscriptions.
 */
package org.telegram.messenger.simbinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.telegram.tgnet.tl.TL_account;

@RunWith(RobolectricTestRunner.class)
public class SimInfoReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * Declares the telephony feature and two modems, and sets the SIM state of each slot.
     */
    private void twoSlots(int state0, int state1) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(tm).setActiveModemCount(2);
        shadowOf(tm).setSimState(0, state0);
        shadowOf(tm).setSimState(1, state1);
    }

    @Test
    public void subscriptionsOfReadySimsAreRead() {
        twoSlots(TelephonyManager.SIM_STATE_READY, TelephonyManager.SIM_STATE_ABSENT);
        // Phone-state permission is granted so the subscription queries in the test are permitted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager sm = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        shadowOf(sm).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(7).setSimSlotIndex(0).buildSubscriptionInfo());
        TelephonyManager forSub = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Subscription 7 gets its own manager, which carries the carrier name and operator code
        // the reader is expected to return.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(7, forSub);
        shadowOf(forSub).setSimOperatorName("Carrier");
        shadowOf(forSub).setSimOperator("00101");

        SimInfoReader.Snapshot snapshot = SimInfoReader.read(app);
        assertEquals(SimInfoReader.STATUS_PRESENT, snapshot.status);
        assertArrayEquals(new int[]{7}, snapshot.subIds);
        assertEquals("Carrier", snapshot.carrierOf(7));
        assertEquals("sim{status=1, subs=[7:Carrier], carrier=Carrier}", snapshot.toString());

        // A one-element array serves as an out-parameter; slot 0 is ready and slot 1 absent, so it
        // should hold 1.
        int[] ready = new int[1];
        ArrayList<TL_account.inputSimBindDiagnosticSubscription> subs = SimInfoReader.readSubscriptions(app, ready);
        assertEquals(1, ready[0]);
        assertEquals(1, subs.size());
        assertEquals(7, subs.get(0).subscription_id);
        assertEquals("00101", subs.get(0).home_mcc_mnc);
    }

    @Test
    public void noTelephonyOrNoSim() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // Without the telephony feature, no status other than no-telephony is given and the
        // diagnostic list is empty.
        assertEquals(SimInfoReader.STATUS_NO_TELEPHONY, SimInfoReader.read(app).status);
        assertEquals(0, SimInfoReader.readSubscriptions(app, new int[1]).size());

        twoSlots(TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.SIM_STATE_ABSENT);
        SimInfoReader.Snapshot snapshot = SimInfoReader.read(app);
        assertEquals(SimInfoReader.STATUS_ABSENT, snapshot.status);
        assertEquals(0, snapshot.subIds.length);
    }
}
