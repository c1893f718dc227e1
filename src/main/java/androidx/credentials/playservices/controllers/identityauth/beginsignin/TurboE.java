/*
 * Defers a call on a sign-in controller, paired with a GetCredentialException, as a no-argument
 * callback. When invoke() runs, the tag picks which static controller method receives the stored
 * controller and exception, and that method's result is returned.
 */
package androidx.credentials.playservices.controllers.identityauth.beginsignin;

import androidx.credentials.exceptions.GetCredentialException;

public final class TurboE implements callbacks.NoArgCallback {
    // Selects which controller callback invoke() runs.
    public final int a;
    public final CredentialProviderBeginSignInController b;
    public final GetCredentialException c;

    /**
     * A tag of 0 runs CredentialProviderBeginSignInController.d, and every other value runs j.
     */
    public TurboE(CredentialProviderBeginSignInController credentialProviderBeginSignInController, GetCredentialException getCredentialException, int i) {
        this.a = i;
        this.b = credentialProviderBeginSignInController;
        this.c = getCredentialException;
    }

    @Override // callbacks.NoArgCallback
    public final Object invoke() {
        switch (this.a) {
            case 0:
                return CredentialProviderBeginSignInController.d(this.b, this.c);
            default:
                return CredentialProviderBeginSignInController.j(this.b, this.c);
        }
    }
}
