/*
 * Resolves which group call engine an account uses: a non-empty debug override from global
 * settings wins, otherwise the account's server config value is used, and isReference treats every
 * name except "custom" as the reference engine.
 */
package org.telegram.messenger.voip;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.telegram.messenger.MessagesController;

import unnamed.ConfigString;

public final class GroupCallEngine {
    private GroupCallEngine() {

    }

    public static final String DEBUG_OVERRIDE_KEY = "dbg_group_call_engine";

    public static final String NAME_REFERENCE = "reference";
    public static final String NAME_CUSTOM = "custom";

    public static String getDebugOverride() {
        return MessagesController.getGlobalMainSettings().getString(DEBUG_OVERRIDE_KEY, "");
    }

    public static String getName(int account) {
        String debugOverride = getDebugOverride();
        if (!TextUtils.isEmpty(debugOverride)) {
            return debugOverride;
        }
        return ((ConfigString) MessagesController.getInstance(account).config.groupCallEngine).value;
    }

    /**
     * A null or empty config name also counts as reference, since only an exact "custom" match
     * returns false.
     */
    public static boolean isReference(int account) {
        return !NAME_CUSTOM.equals(getName(account));
    }

    /**
     * Null or empty clears the override so getName reads the account config again.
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
}
