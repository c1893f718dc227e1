package com.google.firebase.pnv;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Static entry points, each passing its arguments unchanged to the matching Companion.getInstance
 * overload.
 */
public abstract class TurboA {

    static {
        // Reading Companion makes FirebasePhoneNumberVerification initialize as soon as this class
        // does.
        FirebasePhoneNumberVerification.Companion companion = FirebasePhoneNumberVerification.Companion;
    }

    public static FirebasePhoneNumberVerification getDefaultInstance() {
        return FirebasePhoneNumberVerification.Companion.getInstance();
    }

    public static FirebasePhoneNumberVerification getInstanceForContext(Context context) {
        return FirebasePhoneNumberVerification.Companion.getInstance(context);
    }

    public static FirebasePhoneNumberVerification getInstanceForApp(FirebaseApp firebaseApp) {
        return FirebasePhoneNumberVerification.Companion.getInstance(firebaseApp);
    }

    public static FirebasePhoneNumberVerification getInstanceForAppAndContext(FirebaseApp firebaseApp, Context context) {
        return FirebasePhoneNumberVerification.Companion.getInstance(firebaseApp, context);
    }
}
