/*
 * A Provider that defers one of two calls until get() runs. The FirebaseApp constructor sets tag
 * 0, and get() then passes the stored app and Context to FirebaseApp.b. The Context-and-string
 * constructor sets tag 1, and get() then passes both to StorageHelper.a. The tag is fixed at
 * construction, so each instance takes the same branch on every call.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.appcheck.internal.StorageHelper;
import com.google.firebase.inject.Provider;

// a selects what get() supplies: 0 uses the FirebaseApp in c, 1 the storage name in c.
public final class TurboA implements Provider {

    public final int a;
    public final Context b;
    public final Object c;

    public TurboA(FirebaseApp firebaseApp, Context context) {
        a = 0;
        c = firebaseApp;
        b = context;
    }

    public TurboA(Context context, String str) {
        a = 1;
        b = context;
        c = str;
    }

    @Override
    public final Object get() {
        switch (a) {
            case 0:
                FirebaseApp firebaseApp = (FirebaseApp) c;
                return FirebaseApp.b(firebaseApp, b);
            default:
                Context context = b;
                // This cast holds because only the second constructor sets a to 1, and that
                // constructor stores a String in c.
                String str = (String) c;
                return StorageHelper.a(context, str);
        }
    }
}
