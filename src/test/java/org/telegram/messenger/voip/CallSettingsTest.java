/*
 * Tests which audio device a call uses and which group call engine is chosen. Both come from
 * config strings on account 0, with debug overrides winning over the config. The audio device also
 * depends on the low-latency audio feature when set to "auto". @After writes both strings back to
 * empty so later tests start from defaults. The last test checks the recorded-sample callback, the
 * static speaker mute and Java module creation.
 */
package org.telegram.messenger.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.webrtc.ContextUtils;
import org.webrtc.audio.JavaAudioDeviceModule;

import unnamed.ConfigString;

/** Which audio device and group call engine a call uses, and the audio module leading up to native. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

    /**
     * Writes the raw string values into account 0's config through the ConfigString cast.
     */
    private static void config(String audioDevice, String groupCallEngine) {
        MessagesController.Config config = MessagesController.getInstance(0).config;
        ((ConfigString) config.callAudioDevice).value = audioDevice;
        ((ConfigString) config.groupCallEngine).value = groupCallEngine;
    }

    @After
    public void reset() {
        config("", "");
    }

    @Test
    public void theAudioDeviceModeComesFromTheOverrideOrTheConfig() {
        // An empty config selects the Java device, and WebRTC's context is the application's own.
        assertEquals(CallAudioDevice.MODE_JAVA, CallAudioDevice.getMode(0));
        assertSame(ApplicationLoader.applicationContext, ContextUtils.getApplicationContext());

        config("opensles", "");
        assertEquals(CallAudioDevice.MODE_OPENSLES, CallAudioDevice.getMode(0));
        config("auto", "");
        // "auto" selects Java unless the device declares low-latency audio, and then OpenSL ES.
        assertEquals(CallAudioDevice.MODE_JAVA, CallAudioDevice.getMode(0));
        shadowOf(ApplicationLoader.applicationContext.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
        assertEquals(CallAudioDevice.MODE_OPENSLES, CallAudioDevice.getMode(0));

        CallAudioDevice.setDebugOverride("java");
        // The "java" override wins over the "auto" config.
        assertEquals(CallAudioDevice.MODE_JAVA, CallAudioDevice.getMode(0));
        CallAudioDevice.setDebugOverride("");
        // An empty override falls back to the config, whose name is "auto".
        assertEquals("auto", CallAudioDevice.getModeName(0));
        assertEquals(CallAudioDevice.MODE_JAVA, CallAudioDevice.getMediaMode());
    }

    @Test
    public void theGroupCallEngineIsTheReferenceUnlessCustom() {
        assertTrue(GroupCallEngine.isReference(0));
        config("", "custom");
        assertFalse(GroupCallEngine.isReference(0));
        // The "reference" override beats the "custom" config, and a null override restores it.
        GroupCallEngine.setDebugOverride("reference");
        assertEquals("reference", GroupCallEngine.getName(0));
        assertTrue(GroupCallEngine.isReference(0));
        GroupCallEngine.setDebugOverride(null);
        assertEquals("custom", GroupCallEngine.getName(0));
    }

    @Test
    public void recordedSamplesReachTheCallbackAndNoModuleWithoutTheNativeLibrary() {
        int[] got = new int[3];
        CallAudioDevice.setOnRecordedSamples((data, rate, channels) -> {
            got[0] = data.length;
            got[1] = rate;
            got[2] = channels;
        });
        CallAudioDevice.dispatchSamples(new JavaAudioDeviceModule.AudioSamples(2, 2, 48000, new byte[960]));
        // The callback gets the data length, sample rate and channel count of the dispatched
        // samples.
        assertEquals(960, got[0]);
        assertEquals(48000, got[1]);
        assertEquals(2, got[2]);
        CallAudioDevice.setOnRecordedSamples(null);
        CallAudioDevice.dispatchSamples(new JavaAudioDeviceModule.AudioSamples(2, 2, 16000, new byte[4]));
        // With the callback cleared, the 16000 dispatch reaches nothing and got keeps 48000.
        assertEquals(48000, got[1]);

        // Speaker mute is static, so the test clears it at the end.
        CallAudioDevice.setSpeakerMute(true);
        assertTrue(CallAudioDevice.isSpeakerMuted());
        assertEquals(0, CallAudioDevice.createJavaModule(0));
        // The module is built, but binding it needs WebRTC's native library, absent on the JVM.
        assertEquals(0, CallAudioDevice.createJavaModule(1));
        CallAudioDevice.setSpeakerMute(false);
    }
}
