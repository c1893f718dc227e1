/*
 * Registers the FirebasePhoneNumberVerification component with the Firebase component runtime, so
 * FirebaseApp.get can resolve it for each app. The factory declares a required FirebaseApp
 * dependency, reads that app from the container, and builds the instance through l. It passes the
 * application context, a CredentialManager created on it, and the app's application ID and API
 * key, the same arguments the Context-based getInstance overloads supply.
 */
package com.google.firebase.pnv.internal

import androidx.annotation.Keep
import androidx.credentials.CredentialManager

import com.google.firebase.FirebaseApp
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.pnv.FirebasePhoneNumberVerification
import com.google.firebase.pnv.a0_2
import com.google.firebase.pnv.f0_2
import com.google.firebase.pnv.l

/**
 * Registrar class to register {@link FirebasePhoneNumberVerification} component with Firebase.
 * This class is internally used by Firebase to ensure correct component registration
 */
@Keep
class FirebasePhoneNumberVerificationRegistrar : ComponentRegistrar {
    /**
     * Returns a single component whose only dependency is the owning FirebaseApp.
     */
    override fun getComponents(): List<Component<*>> {
        return listOf(
            Component.builder<FirebasePhoneNumberVerification>(FirebasePhoneNumberVerification::class.java)
                .add(Dependency.required(FirebaseApp::class.java))
                .factory { container ->
                    val app = container.get<FirebaseApp>(
                        FirebaseApp::class.java
                    )
                    // Every context argument here is the application context, never an activity
                    // context.
                    l(
                        app.getApplicationContext(),
                        a0_2(app.getApplicationContext()),
                        CredentialManager.create(app.getApplicationContext()),
                        f0_2(),
                        app.getOptions().applicationId, app.getOptions().apiKey
                    )
                }.build()
        )
    }
}
