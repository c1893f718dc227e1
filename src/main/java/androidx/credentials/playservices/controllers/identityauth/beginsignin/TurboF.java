/*
 * Provides a no-argument callback over one untyped stored object, whose meaning depends on the
 * tag. Tags 0 to 4 cast the object to a specific credential controller and hand it to a static
 * method of that controller's class. Tag 5 looks up a String through Storage, tag 6 returns the
 * object unchanged, and any other tag returns an iterator over it as a List.
 */
package androidx.credentials.playservices.controllers.identityauth.beginsignin;

import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController;
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController;
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;

import co.nevisa.remote.Storage;

import java.util.List;

public final class TurboF implements callbacks.NoArgCallback {
    // Selects which body invoke() runs.
    public final int a;
    public final Object b;

    /**
     * The object must match the type the tag's branch casts to. A mismatch is not caught here and
     * only throws ClassCastException once invoke runs.
     */
    public TurboF(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override // callbacks.NoArgCallback
    public final Object invoke() {
        switch (this.a) {
            case 0:
                return CredentialProviderBeginSignInController.t((CredentialProviderBeginSignInController) this.b);
            case 1:
                return CredentialProviderCreatePasswordController.c((CredentialProviderCreatePasswordController) this.b);
            case 2:
                return CredentialProviderCreatePublicKeyCredentialController.i((CredentialProviderCreatePublicKeyCredentialController) this.b);
            case 3:
                return CredentialProviderGetSignInIntentController.v((CredentialProviderGetSignInIntentController) this.b);
            case 4:
                return CreateDigitalCredentialController.e((CreateDigitalCredentialController) this.b);
            case 5:
                // The getClass call throws NullPointerException if dataForApp returned null, so
                // tag 5 never hands back null.
                String str = Storage.dataForApp((String) this.b);
                str.getClass();
                return str;
            case 6:
                return this.b;
            // This branch covers tag 7 and every value outside 0 to 6, including negatives, and
            // each call returns a fresh iterator.
            default:
                return ((List) this.b).iterator();
        }
    }

    /**
     * Fixes the tag at 7, which reaches the default branch, so invoke yields an iterator over the
     * given list.
     */
    public TurboF(List list) {
        this.a = 7;
        this.b = (List) list;
    }
}
