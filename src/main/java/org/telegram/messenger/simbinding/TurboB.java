/*
 * Request callback that forwards the response or error to SimBindDiagnostics.runSend together with
 * the diagnostics instance, the pending subscription set and the completion runnable given at
 * construction.
 */
package org.telegram.messenger.simbinding;

import java.util.HashSet;

import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class TurboB implements RequestDelegate {
    public final SimBindDiagnostics diagnostics;
    /**
     * Raw HashSet, passed through to runSend unchanged.
     */
    public final HashSet pendingSubscriptions;
    public final Runnable onComplete;

    public TurboB(SimBindDiagnostics diagnostics, HashSet pendingSubscriptions, Runnable onComplete) {
        this.diagnostics = diagnostics;
        this.pendingSubscriptions = pendingSubscriptions;
        this.onComplete = onComplete;
    }

    @Override
    public final void run(TLObject response, TLRPC.TL_error error) {
        SimBindDiagnostics.runSend(onComplete, pendingSubscriptions, diagnostics, response, error);
    }
}
