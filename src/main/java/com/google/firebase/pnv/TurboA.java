/*
 * Static accessors return FirebasePhoneNumberVerification instances by forwarding each call to its
 * COMPANION, with one overload for each mix of FirebaseApp and Context given: neither, one, or
 * both.
 */
package com.google.firebase.pnv;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public abstract class TurboA {

    static {
        // Reading COMPANION makes FirebasePhoneNumberVerification initialize as soon as this class
        // does.
        FirebasePhoneNumberVerification.Companion companion = FirebasePhoneNumberVerification.COMPANION;
    }

    public static FirebasePhoneNumberVerification getDefaultInstance() {
        // With no app or context given, COMPANION alone decides which instance comes back.
        return FirebasePhoneNumberVerification.COMPANION.getInstance();
    }

    public static FirebasePhoneNumberVerification getInstanceForContext(Context context) {
        return FirebasePhoneNumberVerification.COMPANION.getInstance(context);
    }

    public static FirebasePhoneNumberVerification getInstanceForApp(FirebaseApp firebaseApp) {
        return FirebasePhoneNumberVerification.COMPANION.getInstance(firebaseApp);
    }

    /**
     * Both arguments pass through unchecked, so any validation happens in COMPANION.
     */
    public static FirebasePhoneNumberVerification getInstanceForAppAndContext(FirebaseApp firebaseApp, Context context) {
        return FirebasePhoneNumberVerification.COMPANION.getInstance(firebaseApp, context);
    }
}
