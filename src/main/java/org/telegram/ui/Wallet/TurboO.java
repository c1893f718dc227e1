/*
 * Runs one of two loads for a wallet address, chosen by mode, when accept is called. Mode 0 sends
 * a toncenter walletInformation API request for the address, and any other mode calls
 * wallet.loadAddress. In both cases the argument must be a Runnable, which is passed on with the
 * wallet, session and address to the result handler.
 */
package org.telegram.ui.Wallet;

import android.net.Uri;

import androidx.arch.core.executor.TurboA;

import org.telegram.messenger.AccountController;
import org.telegram.messenger.ResultCallback;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_toncenter;

public final class TurboO implements ResultCallback {
    public final int mode;
    public final WalletAccount wallet;
    public final String address;
    public final WalletSession session;

    public TurboO(WalletAccount wallet, String address, WalletSession session, int mode) {
        this.mode = mode;
        this.wallet = wallet;
        this.address = address;
        this.session = session;
    }

    @Override
    public final void accept(Object obj) {
        // Only mode 0 selects the API request; every other value takes the default branch.
        switch (mode) {
            case 0:
                // The cast throws ClassCastException if obj is not a Runnable.
                Runnable callback = (Runnable) obj;
                TL_toncenter.performApiRequest r = new TL_toncenter.performApiRequest();
                r.endpoint = "/api/v3/walletInformation";
                // Uri.encode escapes characters such as '&' so the address cannot break the query
                // string.
                r.query = "address=" + Uri.encode(address) + "&use_v2=false";
                int currentAccount = wallet.currentAccount;
                // The request goes through the connection of the wallet's own account and uses
                // that account's request flags.
                ConnectionsManager.getInstance(currentAccount).sendRequestTyped(r, new TurboA(5), new TurboR(wallet, session, address, callback, 0), AccountController.getInstance(currentAccount).requestFlags, 0);
                break;
            default:
                Runnable cb = (Runnable) obj;
                wallet.loadAddress(address, new TurboP(wallet, session, address, cb));
                break;
        }
    }
}
