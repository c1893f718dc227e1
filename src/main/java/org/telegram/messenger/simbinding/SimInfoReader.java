/*
 * Reads the device's SIM and subscription state through TelephonyManager and SubscriptionManager
 * and turns it into either a Snapshot or a list of diagnostic subscription records. Both public
 * readers first check for the telephony feature, then walk every modem slot and count the ready
 * slots. They map each ready slot to a subscription id on API 29+, and fall back to the
 * active-subscription list when a slot cannot be mapped. Every lookup is wrapped so that failures
 * become UNKNOWN, -1, null or an omitted field rather than an exception.
 */
package org.telegram.messenger.simbinding;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.tl.TL_account;

/**
 * Defensive reader for SIM/telephony state.
 * <p>
 * Failures degrade to a safe default (status=UNKNOWN, empty subscription list,
 * null carrier) instead of throwing.
 */
public final class SimInfoReader {

    // Values of Snapshot.status.
    public static final int STATUS_UNKNOWN    = 0;
    public static final int STATUS_PRESENT    = 1;
    public static final int STATUS_ABSENT     = 2;
    /**
     * Reported only when the telephony feature check fails, before any telephony service is
     * touched.
     */
    public static final int STATUS_NO_TELEPHONY = 3;

    /**
     * Immutable result of read(). subIds and carriers always have equal length, and index i of one
     * belongs to index i of the other. A carrier entry may be null when no operator name was
     * found.
     */
    public static final class Snapshot {
        public final int status;
        public final int[] subIds;       // parallel arrays
        public final String[] carriers;
        public final String carrier;

        public Snapshot(int status, int[] subIds, String[] carriers, String carrier) {
            this.status = status;
            this.subIds = subIds;
            this.carriers = carriers;
            this.carrier = carrier;
        }

        /**
         * Linear scan of subIds. It returns false on an empty snapshot, for example one with
         * status NO_TELEPHONY.
         */
        public boolean hasSubId(int id) {
            for (int s : subIds) {
                if (s == id) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null both when the id is not present and when its carrier name was unknown, so
         * callers cannot tell these cases apart from the result alone.
         */
        public String carrierOf(int id) {
            for (int i = 0; i < subIds.length; i++) {
                if (subIds[i] == id) {
                    return carriers[i];
                }
            }
            return null;
        }

        /** Compact summary of the snapshot. */
        @Override
        public String toString() {
            // Two subscriptions 3 and 4, carriers "A" and null, with status PRESENT give
            // sim{status=1, subs=[3:A,4:null], carrier=A}.
            StringBuilder sb = new StringBuilder("sim{status=").append(status).append(", subs=[");
            for (int i = 0; i < subIds.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(subIds[i]).append(':').append(carriers[i]);
            }
            sb.append("], carrier=").append(carrier).append('}');
            return sb.toString();
        }
    }

    private SimInfoReader() {
    }

    /**
     * Gates the getActiveSubscriptionInfoList fallbacks. Without this permission those paths
     * return early.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any exception from the package manager counts as no telephony, which makes read() return
     * STATUS_NO_TELEPHONY.
     */
    public static boolean hasTelephony(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether airplane mode is currently ON; false if the setting cannot be read.
     */
    private static boolean isAirplaneModeOn(Context context) {
        try {
            // A missing setting defaults to 0, meaning off.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads the current SIM state. Never throws.
     */
    @SuppressLint("MissingPermission")
    public static Snapshot read(Context context) {
        // Checked first, so devices without telephony never reach getSystemService.
        if (!hasTelephony(context)) {
            return new Snapshot(STATUS_NO_TELEPHONY, new int[0], new String[0], null);
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return new Snapshot(STATUS_UNKNOWN, new int[0], new String[0], null);
            }

            @SuppressWarnings("deprecation")
            int modems;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                modems = tm.getActiveModemCount();
            } else {
                modems = tm.getPhoneCount();
            }

            int readySlots = 0;
            int absentSlots = 0;
            ArrayList<Integer> subs = new ArrayList<>();
            ArrayList<String> carriers = new ArrayList<>();

            // getSimState(int) is API 26+; below that the zero-arg form only
            // covers slot 0.
            for (int slot = 0; slot < Math.max(1, modems); slot++) {
                // The loop runs at least once because of Math.max(1, modems), so slot 0 is still
                // checked when the reported modem count is 0.
                int simState;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    simState = tm.getSimState(slot); // API 26+
                } else if (slot == 0) {
                    @SuppressWarnings("deprecation") int s = tm.getSimState(); // slot 0 = the only SIM
                    simState = s;
                } else {
                    // This slot counts as neither ready nor absent, so on pre-26 multi-slot
                    // devices STATUS_ABSENT cannot be reached.
                    simState = TelephonyManager.SIM_STATE_UNKNOWN;
                }

                if (simState == TelephonyManager.SIM_STATE_ABSENT) {
                    absentSlots++;
                } else if (simState == TelephonyManager.SIM_STATE_READY) {
                    readySlots++;
                    // Below API 29 no per-slot id is looked up, so subs stays empty here and the
                    // fallbacks below decide the result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int subId = subscriptionIdOfSlot(context, slot);
                        // A negative id means the slot had no valid subscription. The contains
                        // check keeps an id reported by two slots from being added twice.
                        if (subId >= 0 && !subs.contains(subId)) {
                            subs.add(subId);
                            carriers.add(carrierOf(tm, subId));
                        }
                    }
                }
            }

            // SIM ready but no usable subId → any-subscription path.
            if (readySlots > 0 && subs.isEmpty()) {
                // Appends every active subscription from SubscriptionManager, not only those of
                // ready slots. It does nothing without READ_PHONE_STATE.
                fillFromSubscriptionList(context, tm, subs, carriers);
            }
            // Single ready SIM without a known subscription: fall back to the
            // default SMS subscription.
            if (readySlots == 1 && subs.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Reached only when the list fallback added nothing, for example without
                // permission. A negative default id means none is set, and then nothing is added.
                int activeSub = SubscriptionManager.getDefaultSmsSubscriptionId();
                if (activeSub >= 0) {
                    subs.add(activeSub);
                    carriers.add(carrierOf(tm, activeSub));
                }
            }

            int status;
            // Ready wins over absent. With modems=2 and both slots absent, the result is ABSENT
            // only while airplane mode is off; with airplane mode on, absent SIMs are reported as
            // UNKNOWN.
            if (readySlots > 0) {
                status = STATUS_PRESENT;
            } else if (absentSlots >= Math.max(1, modems) && !isAirplaneModeOn(context)) {
                status = STATUS_ABSENT;
            } else {
                status = STATUS_UNKNOWN;
            }

            // Every add to subs above is paired with an add to carriers, so copying by the same
            // index keeps the arrays parallel.
            int[] subIds = new int[subs.size()];
            String[] carrierArr = new String[subs.size()];
            for (int i = 0; i < subIds.length; i++) {
                subIds[i] = subs.get(i);
                carrierArr[i] = carriers.get(i);
            }
            String carrier = null;
            if (status == STATUS_PRESENT) {
                // Prefers the first recorded subscription's carrier and falls back to the default
                // SIM operator name. Non-present statuses always carry a null carrier.
                carrier = carrierArr.length > 0 ? carrierArr[0] : emptyToNull(tm.getSimOperatorName());
            }
            return new Snapshot(status, subIds, carrierArr, carrier);
        } catch (Throwable t) {
            FileLog.e(t);
            return new Snapshot(STATUS_UNKNOWN, new int[0], new String[0], null);
        }
    }

    /**
     * Builds the diagnostic payload: every ready subscription, capped at 8.
     * Never throws. Returns null if ready slots could not be mapped to
     * subscriptions, or on hard error. Issues a synchronous SubscriptionInfo
     * query.
     */
    @SuppressLint("MissingPermission")
    public static ArrayList<TL_account.inputSimBindDiagnosticSubscription> readSubscriptions(Context context, int[] outReadySubscriptionCount) {
        // Reset first, so every early return leaves a count of 0 unless a slot was counted before
        // the failure.
        outReadySubscriptionCount[0] = 0;
        ArrayList<TL_account.inputSimBindDiagnosticSubscription> out = new ArrayList<>();
        if (!hasTelephony(context)) {
            // An empty list, not null, means there is no telephony; null is kept for an unresolved
            // or failed read.
            return out;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                // A missing TelephonyManager is treated as a hard error.
                return null;
            }
            @SuppressWarnings("deprecation")
            int modems;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                modems = tm.getActiveModemCount();
            } else {
                modems = tm.getPhoneCount();
            }
            boolean needSubManagerFallback = false;

            for (int slot = 0; slot < Math.max(1, modems); slot++) {
                int simState;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    simState = tm.getSimState(slot);
                } else if (slot == 0) {
                    @SuppressWarnings("deprecation") int s = tm.getSimState();
                    simState = s;
                } else {
                    // Below API 26 slots past 0 cannot be queried, so only the subscription list
                    // can describe them.
                    needSubManagerFallback = true;
                    continue;
                }
                if (simState != TelephonyManager.SIM_STATE_READY) {
                    continue;
                }
                // Counted even when the slot's subscription id cannot be resolved.
                outReadySubscriptionCount[0]++;
                int subId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? subscriptionIdOfSlot(context, slot) : -1;
                if (subId >= 0) {
                    out.add(diagnosticSubscription(tm, subId, slot, simState));
                } else {
                    needSubManagerFallback = true;
                }
            }

            // Without permission, or when the list is null, the flag stays set and the method
            // returns null.
            if (needSubManagerFallback && hasPhoneStatePermission(context)) {
                SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> infos = manager != null ? manager.getActiveSubscriptionInfoList() : null;
                if (infos != null) {
                    // The list replaces the per-slot entries entirely rather than merging with
                    // them.
                    out.clear();
                    for (SubscriptionInfo info : infos) {
                        int slotIndex = info.getSimSlotIndex();
                        // -1 makes diagnosticSubscription leave out sim_state and flag bit 2.
                        int simState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && slotIndex >= 0
                            ? tm.getSimState(slotIndex)
                            : -1;
                        out.add(diagnosticSubscription(tm, info.getSubscriptionId(), slotIndex, simState));
                    }
                    // On API 28 with two ready slots the count is 2 and both ids are -1. A list of
                    // three subscriptions then yields 3 entries and a count of max(2,3)=3.
                    outReadySubscriptionCount[0] = Math.max(outReadySubscriptionCount[0], out.size());
                    needSubManagerFallback = false;
                }
            }
            // Keeps the first 8 entries in list order and drops the rest.
            while (out.size() > 8) {
                out.remove(out.size() - 1);
            }
            outReadySubscriptionCount[0] = Math.min(outReadySubscriptionCount[0], 8);
            return needSubManagerFallback ? null : out;
        } catch (Throwable t) {
            FileLog.e(t);
            return null;
        }
    }

    /**
     * Builds one record. Flag bit 1 marks slot_index as set and bit 2 marks sim_state as set.
     * home_mcc_mnc has no flag here and is simply left unset when unknown.
     */
    private static TL_account.inputSimBindDiagnosticSubscription diagnosticSubscription(TelephonyManager tm, int subscriptionId, int iccSlotIndex, int simStatus) {
        TL_account.inputSimBindDiagnosticSubscription sub = new TL_account.inputSimBindDiagnosticSubscription();
        sub.subscription_id = subscriptionId;
        // Slots outside 0..7, including -1 from SubscriptionInfo, are omitted.
        if (iccSlotIndex >= 0 && iccSlotIndex <= 7) {
            sub.slot_index = iccSlotIndex;
            sub.flags |= 1;
        }
        if (simStatus >= 0) {
            sub.sim_state = simStatus;
            sub.flags |= 2;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                String homeMccMnc = tm.createForSubscriptionId(subscriptionId).getSimOperator();
                // Only a 5- or 6-digit MCC+MNC string is kept. Anything else, or an exception,
                // leaves the field unset while the record is still returned.
                if (homeMccMnc != null && homeMccMnc.matches("[0-9]{5,6}")) {
                    sub.home_mcc_mnc = homeMccMnc;
                }
            } catch (Throwable ignored) {
            }
        }
        return sub;
    }

    @SuppressLint("MissingPermission")
    private static void fillFromSubscriptionList(Context context, TelephonyManager tm, ArrayList<Integer> subs, ArrayList<String> carriers) {
        if (!hasPhoneStatePermission(context)) {
            return;
        }
        try {
            SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> infos = manager != null ? manager.getActiveSubscriptionInfoList() : null;
            if (infos == null) {
                return;
            }
            for (SubscriptionInfo info : infos) {
                int id = info.getSubscriptionId();
                if (!subs.contains(id)) {
                    subs.add(id);
                    CharSequence name = info.getCarrierName();
                    carriers.add(name != null ? emptyToNull(name.toString()) : carrierOf(tm, id));
                }
            }
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    /**
     * Returns a valid subscription id for the slot or -1, and never throws. On API 34+ the static
     * lookup is used and invalid ids are mapped to -1; before that the first of the slot's ids is
     * taken.
     */
    private static int subscriptionIdOfSlot(Context context, int slot) {
        try {
            if (Build.VERSION.SDK_INT >= 34) { // UPSIDE_DOWN_CAKE
                int id = SubscriptionManager.getSubscriptionId(slot);
                return SubscriptionManager.isValidSubscriptionId(id) ? id : -1;
            } else {
                SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (sm == null) {
                    return -1;
                }
                @SuppressWarnings("deprecation") int[] ids = sm.getSubscriptionIds(slot);
                return ids != null && ids.length > 0 ? ids[0] : -1;
            }
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * On API 24+ it asks a TelephonyManager bound to subId; earlier it returns the default SIM's
     * operator name whatever subId is. Empty names and failures give null.
     */
    private static String carrierOf(TelephonyManager tm, int subId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return emptyToNull(tm.createForSubscriptionId(subId).getSimOperatorName());
            } else {
                return emptyToNull(tm.getSimOperatorName());
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Keeps empty operator names out of the results, so null is the only "unknown" value.
     */
    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }
}
