package org.telegram.messenger;

/** Settings shared by all accounts. */
public class SharedConfig {
    public static boolean disableVoiceAudioEffects;
}
