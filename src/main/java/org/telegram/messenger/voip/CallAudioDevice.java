/*
 * Picks the audio device mode for calls and builds the WebRTC Java audio device module when asked
 * with a request handle. Static volatile fields hold the playout usage, the speaker mute flag, the
 * recorded-samples callback and the last built module; setters change them from any thread and
 * createJavaModule reads them at build time, so setPlayoutUsage must run before a module is built
 * to affect it. Recorded audio flows from the module's samples-ready callback through
 * dispatchSamples and forwardSamples to the registered SamplesCallback.
 */
package org.telegram.messenger.voip;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.text.TextUtils;

import androidx.annotation.Keep;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.webrtc.ContextUtils;
import org.webrtc.JniCommon;
import org.webrtc.audio.JavaAudioDeviceModule;

import unnamed.ConfigString;

public final class CallAudioDevice {
    /**
     * Last module handed out by createJavaModule; setSpeakerMute pushes the mute state into it,
     * and it stays null until a build succeeds.
     */
    private static volatile JavaAudioDeviceModule javaModule;
    private static volatile int playoutUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
    private static volatile SamplesCallback samplesCallback;
    private static volatile boolean speakerMuted;

    public static final int MODE_JAVA = 1;
    public static final int MODE_OPENSLES = 2;

    public static final String DEBUG_OVERRIDE_KEY = "dbg_call_audio_device";
    public static final String NAME_JAVA = "java";
    public static final String NAME_OPENSLES = "opensles";
    public static final String NAME_AUTO = "auto";

    private CallAudioDevice() {

    }

    public static void dispatchSamples(JavaAudioDeviceModule.AudioSamples samples) {
        forwardSamples(samples);
    }

    /**
     * Initializes WebRTC's ContextUtils with the application context before any mode is returned,
     * so every caller of getMode or getMediaMode gets that setup as a side effect; the mode passes
     * through unchanged.
     */
    private static int prepare(int method) {
        ContextUtils.initialize(ApplicationLoader.applicationContext);
        return method;
    }

    public static String getDebugOverride() {
        return MessagesController.getGlobalMainSettings().getString(DEBUG_OVERRIDE_KEY, "");
    }

    public static int getMediaMode() {
        return prepare(MODE_JAVA);
    }

    /**
     * Only "opensles", or "auto" on a device reporting FEATURE_AUDIO_LOW_LATENCY, selects
     * MODE_OPENSLES; any other name, including unknown ones, gives MODE_JAVA. For example, config
     * "auto" on a device without the feature yields MODE_JAVA.
     */
    public static int getMode(int account) {
        String name = getModeName(account);
        int mode = MODE_JAVA;
        if (NAME_OPENSLES.equals(name) || (NAME_AUTO.equals(name) && hasLowLatencyAudio())) {
            mode = MODE_OPENSLES;
        }
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("CallAudioDevice: " + name + " -> " + modeToString(mode));
        }
        return prepare(mode);
    }

    /**
     * A non-empty debug override wins over the account's server config, and an empty config falls
     * back to "java".
     */
    public static String getModeName(int account) {
        String override = getDebugOverride();
        if (!TextUtils.isEmpty(override)) {
            return override;
        }
        String config = ((ConfigString) MessagesController.getInstance(account).config.callAudioDevice).value;
        return TextUtils.isEmpty(config) ? NAME_JAVA : config;
    }

    private static boolean hasLowLatencyAudio() {
        return ApplicationLoader.applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    public static boolean isSpeakerMuted() {
        return speakerMuted;
    }

    private static void forwardSamples(JavaAudioDeviceModule.AudioSamples samples) {
        // Copying the volatile field to a local keeps a concurrent setOnRecordedSamples(null) from
        // clearing it between the null check and the call.
        SamplesCallback callback = samplesCallback;
        if (callback != null) {
            callback.onSamples(samples.getData(),
                    samples.getSampleRate(), samples.getChannelCount());
        }
    }

    public static String modeToString(int value) {
        switch (value) {
            case MODE_OPENSLES:
                return NAME_OPENSLES;
            case MODE_JAVA:
            default:
                return NAME_JAVA;
        }
    }

    /**
     * A null or empty value removes the key, so getModeName falls back to the account config;
     * apply commits to memory at once and writes to disk in the background.
     */
    public static void setDebugOverride(String value) {
        SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
        if (TextUtils.isEmpty(value)) {
            editor.remove(DEBUG_OVERRIDE_KEY);
        } else {
            editor.putString(DEBUG_OVERRIDE_KEY, value);
        }
        editor.apply();
    }

    public static void setOnRecordedSamples(SamplesCallback callback) {
        samplesCallback = callback;
    }

    public static void setPlayoutUsage(int usage) {
        playoutUsage = usage;
    }

    /**
     * The flag is stored even when no module exists yet, and createJavaModule copies it into each
     * new module before handing it out.
     */
    public static void setSpeakerMute(boolean speaker) {
        speakerMuted = speaker;
        JavaAudioDeviceModule module = javaModule;
        if (module != null) {
            module.setSpeakerMute(speaker);
        }
    }

    @Keep
    public static long createJavaModule(long request) {
        // A zero request produces no module and a zero result.
        if (request == 0) {
            return 0;
        }
        try {
            // Hardware echo cancellation and noise suppression are requested only when
            // SharedConfig.disableVoiceAudioEffects is false and the device reports the effect as
            // supported.
            boolean prevent = SharedConfig.disableVoiceAudioEffects;
            JavaAudioDeviceModule module = JavaAudioDeviceModule.builder(ApplicationLoader.applicationContext)
                    .setUseHardwareAcousticEchoCanceler(!(prevent) && JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
                    .setUseHardwareNoiseSuppressor(!(prevent) && JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(playoutUsage)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setSamplesReadyCallback(CallAudioDevice::dispatchSamples)
                    .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                        @Override
                        public void onWebRtcAudioRecordError(String message) {
                            FileLog.e("CallAudioDevice record: " + message);
                        }

                        @Override
                        public void onWebRtcAudioRecordInitError(String message) {
                            FileLog.e("CallAudioDevice record init: " + message);
                        }

                        @Override
                        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String message) {
                            FileLog.e("CallAudioDevice record start: " + errorCode + " " + message);
                        }
                    })
                    .setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                        @Override
                        public void onWebRtcAudioTrackError(String message) {
                            FileLog.e("CallAudioDevice track: " + message);
                        }

                        @Override
                        public void onWebRtcAudioTrackInitError(String message) {
                            FileLog.e("CallAudioDevice track init: " + message);
                        }

                        @Override
                        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String message) {
                            FileLog.e("CallAudioDevice track start: " + errorCode + " " + message);
                        }
                    })
                    .createAudioDeviceModule();
            module.setSpeakerMute(speakerMuted);
            // A zero native pointer means the module could not be bound, so the Java object is
            // released and 0 returned.
            long ptr = module.getNative(request);
            if (ptr == 0) {
                module.release();
                return 0;
            }
            // keep the native module alive after releasing the Java-side reference
            JniCommon.nativeAddRef(ptr);
            module.release();
            javaModule = module;
            return ptr;
        } catch (Throwable t) {
            FileLog.e(t);
            return 0;
        }
    }

    /**
     * Receives raw recorded audio; the second argument carries the sample rate from getSampleRate
     * and the third the channel count.
     */
    public interface SamplesCallback {
        void onSamples(byte[] data, int samples, int channels);
    }
}
