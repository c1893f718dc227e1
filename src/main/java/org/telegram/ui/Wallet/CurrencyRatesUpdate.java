/*
 * Runnable that hands loaded currency rates to a CurrencyRatesLoader: a step 0 instance reposts a
 * step 1 copy to the UI thread, which stores the rates, clears the loading flag and notifies the
 * loader's listener.
 */
package org.telegram.ui.Wallet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.tl.TL_wallet;

public final class CurrencyRatesUpdate implements Runnable {

    public final CurrencyRatesLoader updater;
    public final TL_wallet.currencyRates rates;

    public final int step;

    public CurrencyRatesUpdate(CurrencyRatesLoader updater, TL_wallet.currencyRates rates, int step) {
        this.step = step;
        this.updater = updater;
        this.rates = rates;
    }

    @Override
    public void run() {
        // Step 0 reposts itself to the UI thread; any other step applies the rates there.
        if (step == 0) {
            AndroidUtilities.runOnUIThread(new CurrencyRatesUpdate(updater, rates, 1));
        } else {
            // The rates and loading flag are set before the listener call, so onRatesLoaded
            // already sees the new state.
            updater.rates = rates;
            updater.loading = false;
            updater.listener.onRatesLoaded();
        }
    }
}
