/*
 * Connects phone-number verification to the Firebase component system. getComponents declares one
 * component for the public interface that needs FirebaseApp, so the container supplies the app
 * whenever it builds an instance. The static method a shows the construction: it uses the app's
 * application context and options, and requireNonNull makes a missing app ID or API key fail at
 * creation.
 */
package com.google.firebase.pnv.internal;

import androidx.annotation.Keep;
import androidx.credentials.CredentialManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.pnv.FirebasePhoneNumberVerification;
import com.google.firebase.pnv.a0;
import com.google.firebase.pnv.f0;
import com.google.firebase.pnv.l;

import java.util.List;
import java.util.Objects;

import unnamed.ListUtils;
import unnamed.PnvComponentFactory;

/**
 * Registrars are found by class name at runtime, so this keeps the class from being removed by
 * shrinking.
 */
@Keep
public final class FirebasePhoneNumberVerificationRegistrar implements ComponentRegistrar {
    public static FirebasePhoneNumberVerification a(ComponentContainer container) {
        FirebaseApp firebaseApp = (FirebaseApp)container.get(FirebaseApp.class);
        // Static reads that trigger class initialization.
        Object implStatic = l.h;
        Object requesterStatic = a0.a;
        // The application context is passed twice; only the copy given to a0 is null-checked.
        return new l(
                firebaseApp.getApplicationContext(),
                new a0(Objects.requireNonNull(firebaseApp.getApplicationContext())),
                CredentialManager.Companion.create(firebaseApp.getApplicationContext()),
                new f0(),
                Objects.requireNonNull(firebaseApp.getOptions().getApplicationId()),
                Objects.requireNonNull(firebaseApp.getOptions().getApiKey()));
    }

    @Override
    public List<Component<?>> getComponents() {
        // The required dependency makes the container resolve FirebaseApp before running the
        // factory, and the container keeps one instance per app.
        return ListUtils.listOf(
                Component.builder(FirebasePhoneNumberVerification.class)
                        .add(Dependency.required(FirebaseApp.class))
                        .factory(new PnvComponentFactory((byte) 6))
                        .build());
    }
}
