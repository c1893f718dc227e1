/*
 * Declares listenInvalidate, which hands an implementing view a Runnable.
 */
package org.telegram.ui.Components;

public interface IViewWithInvalidateCallback {
    void listenInvalidate(Runnable invalidate);
}
