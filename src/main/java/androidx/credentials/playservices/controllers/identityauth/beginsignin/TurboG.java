/*
 * Runnable that defers one of three static sign-in controller calls, each given the stored
 * controller and GetCredentialException, with the tag choosing which one.
 */
package androidx.credentials.playservices.controllers.identityauth.beginsignin;

import androidx.credentials.exceptions.GetCredentialException;

public final class TurboG implements Runnable {
    // Selects which controller callback run() calls.
    public final int a;
    public final CredentialProviderBeginSignInController b;
    public final GetCredentialException c;

    /**
     * Tag 0 runs n, tag 1 runs k, and any other value runs m.
     */
    public TurboG(CredentialProviderBeginSignInController credentialProviderBeginSignInController, GetCredentialException getCredentialException, int i) {
        this.a = i;
        this.b = credentialProviderBeginSignInController;
        this.c = getCredentialException;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                CredentialProviderBeginSignInController.n(this.b, this.c);
                return;
            case 1:
                CredentialProviderBeginSignInController.k(this.b, this.c);
                return;
            default:
                CredentialProviderBeginSignInController.m(this.b, this.c);
                return;
        }
    }
}
