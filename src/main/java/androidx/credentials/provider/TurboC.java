/*
 * Callback that casts its argument to a platform CredentialOption and hands it to method b on the
 * Api34Impl companion.
 */
package androidx.credentials.provider;

import android.credentials.CredentialOption;

import callbacks.OneArgCallback;

public final class TurboC implements OneArgCallback {
    @Override // callbacks.OneArgCallback
    public final Object invoke(Object obj) {
        return ((PendingIntentHandler.Api34Impl.Companion) null).b((CredentialOption) obj);
    }
}
