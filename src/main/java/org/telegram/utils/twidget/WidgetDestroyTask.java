/*
 * Runnable that destroys one native widget instance and then lowers the shared engine count,
 * clamped so it never drops below zero.
 */
package org.telegram.utils.twidget;

import unnamed.EngineCounter;

public final class WidgetDestroyTask implements Runnable {
    public final long handle;

    public WidgetDestroyTask(long handle) {
        this.handle = handle;
    }

    @Override
    public final void run() {
        WidgetSandboxNative.destroy(this.handle);
        synchronized (EngineCounter.lock) {
            EngineCounter.count = Math.max(0, EngineCounter.count - 1);
        }
    }
}
