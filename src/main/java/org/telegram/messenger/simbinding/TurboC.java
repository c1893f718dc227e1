/*
 * Runnable that calls SimBindDiagnostics.runBeforeLogout with the diagnostics instance, the shared
 * flag array and the completion runnable it holds.
 */
package org.telegram.messenger.simbinding;

public final class TurboC implements Runnable {
    public final SimBindDiagnostics diagnostics;
    public final boolean[] flags;
    public final Runnable onDone;

    public TurboC(SimBindDiagnostics diagnostics, boolean[] flags, Runnable onDone) {
        this.diagnostics = diagnostics;
        this.flags = flags;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        SimBindDiagnostics.runBeforeLogout(diagnostics, flags, onDone);
    }
}
