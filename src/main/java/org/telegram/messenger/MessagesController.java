package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.ConfigString;

/** Per-account controller; here, the account's server config and the global settings. */
public class MessagesController {
    private static final MessagesController[] instances = new MessagesController[16];

    /** Server-sent config values of the account; empty until the server sends them. */
    public static final class Config {
        public Object callAudioDevice = new ConfigString("");
        public Object groupCallEngine = new ConfigString("");
    }

    public final Config config = new Config();

    public static MessagesController getInstance(int account) {
        synchronized (instances) {
            if (instances[account] == null) {
                instances[account] = new MessagesController();
            }
            return instances[account];
        }
    }

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }
}
