package org.telegram.messenger;

/** Build switches of the app. */
public class BuildVars {
    public static boolean LOGS_ENABLED = false;
}
