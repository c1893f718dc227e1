/*
 * Declares the public phone number verification API as an interface whose operations return Play
 * services Tasks, plus a companion that hands out instances. The getInstance overloads without a
 * Context resolve the instance from the FirebaseApp component container, which
 * FirebasePhoneNumberVerificationRegistrar fills. The overloads with a Context skip the container
 * and call l directly with that context, a CredentialManager built on it, and the app's
 * application ID and API key.
 */
package com.google.firebase.pnv

import android.content.Context

import androidx.credentials.CredentialManager

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp

interface FirebasePhoneNumberVerification {
    fun getVerificationSupportInfo(): Task<List<VerificationSupportResult>>

    fun getVerificationSupportInfo(
        subscriptionId: Int
    ): Task<List<VerificationSupportResult>>

    fun getVerifiedPhoneNumber(): Task<VerifiedPhoneNumberTokenResult>
    fun getVerifiedPhoneNumber(activityContext: Context): Task<VerifiedPhoneNumberTokenResult>

    fun getDigitalCredentialPayload(digitalCredentialId: String): Task<String>

    fun exchangeCredentialResponseForPhoneNumber(
        credentialResponse: String
    ): Task<VerifiedPhoneNumberTokenResult>

    /**
     * Unlike the Task-returning members, this one runs synchronously and declares
     * FirebasePhoneNumberVerificationException.
     */
    @Throws(FirebasePhoneNumberVerificationException::class)
    fun enableTestSession(
        testPhoneNumber: String
    )
    companion object {
        fun getInstance(): FirebasePhoneNumberVerification {
            return getInstance(FirebaseApp.getInstance())
        }

        fun getInstance(firebaseApp: FirebaseApp): FirebasePhoneNumberVerification {
            // The lookup succeeds only if FirebasePhoneNumberVerificationRegistrar has contributed
            // its component to this app's container.
            return firebaseApp.get(
                FirebasePhoneNumberVerification::class.java
            )
        }

        // Each call builds its result through l rather than the container, so the result is not
        // the container-held instance.
        fun getInstance(firebaseApp: FirebaseApp, context: Context): FirebasePhoneNumberVerification {
            return l(
                context,
                a0_2(context),
                CredentialManager.create(context),
                f0_2(),
                firebaseApp.options.applicationId,
                firebaseApp.options.apiKey
            )
        }

        fun getInstance(context: Context): FirebasePhoneNumberVerification {
            // FirebaseApp.getInstance() needs the default app to be initialized already, or this
            // call fails.
            return l(
                context,
                a0_2(context),
                CredentialManager.create(context),
                f0_2(),
                FirebaseApp.getInstance().options.applicationId,
                FirebaseApp.getInstance().options.apiKey
            )
        }
    }
}
