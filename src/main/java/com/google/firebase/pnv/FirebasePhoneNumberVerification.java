/*
 * Declares the phone-number verification API and a Companion singleton that hands out instances.
 * Every operation except enableTestSession reports its result through a Play services Task;
 * enableTestSession throws its exception directly. The getInstance overloads that take a Context
 * build a new object on each call from that context, a Credential Manager created for it, and the
 * app ID and API key from the FirebaseApp options. The overloads that take only a FirebaseApp, or
 * nothing, instead ask the app's component container, so they go through whatever this interface
 * is registered with.
 */
package com.google.firebase.pnv;

import android.content.Context;

import androidx.credentials.CredentialManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Objects;

public interface FirebasePhoneNumberVerification {
    public static final Companion COMPANION = Companion.a;

    void enableTestSession(String str) throws FirebasePhoneNumberVerificationException;

    Task<VerifiedPhoneNumberTokenResult> exchangeCredentialResponseForPhoneNumber(String str);

    Task<String> getDigitalCredentialPayload(String str);

    Task<List<VerificationSupportResult>> getVerificationSupportInfo();

    Task<List<VerificationSupportResult>> getVerificationSupportInfo(int i);

    Task<VerifiedPhoneNumberTokenResult> getVerifiedPhoneNumber();

    Task<VerifiedPhoneNumberTokenResult> getVerifiedPhoneNumber(Context context);

    public static final class Companion {
        static final Companion a = new Companion();

        private Companion() {
        }

        /**
         * Reads options from the default app, so FirebaseApp.getInstance() throws if no default
         * app was initialized, and requireNonNull fails if the app ID or API key is unset.
         */
        public final FirebasePhoneNumberVerification getInstance(Context context) {
            a0 credentialRequester = new a0(context);
            CredentialManager.Companion companion = CredentialManager.Companion;
            return new l(context, credentialRequester,
                    companion.create(context), new f0(),
                    Objects.requireNonNull(FirebaseApp.getInstance().getOptions().getApplicationId()),
                    Objects.requireNonNull(FirebaseApp.getInstance().getOptions().getApiKey()));
        }

        /**
         * The context is used as given; it is never taken from firebaseApp, so the two may come
         * from different sources.
         */
        public final FirebasePhoneNumberVerification getInstance(FirebaseApp firebaseApp, Context context) {
            a0 credentialRequester = new a0(context);
            CredentialManager.Companion companion = CredentialManager.Companion;
            return new l(context, credentialRequester,
                    companion.create(context), new f0(),
                    Objects.requireNonNull(firebaseApp.getOptions().getApplicationId()),
                    Objects.requireNonNull(firebaseApp.getOptions().getApiKey()));
        }

        public final FirebasePhoneNumberVerification getInstance(FirebaseApp firebaseApp) {
            // The container supplies the component registered for this interface, so nothing here
            // builds an object.
            Object apply = firebaseApp.get(FirebasePhoneNumberVerification.class);
            return (FirebasePhoneNumberVerification) apply;
        }

        public final FirebasePhoneNumberVerification getInstance() {
            return getInstance(FirebaseApp.getInstance());
        }
    }
}
