package org.telegram.messenger;

/** The app's texts in the user's language. */
public class LocaleController {
    public static String getString(int resId) {
        return ApplicationLoader.applicationContext.getString(resId);
    }
}
