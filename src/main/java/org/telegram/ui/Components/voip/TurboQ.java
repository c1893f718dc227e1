/*
 * Runnable that holds a GroupCallStatusIcon and an integer selector, and when run passes the icon
 * to one of four static GroupCallStatusIcon methods picked by that selector.
 */
package org.telegram.ui.Components.voip;

public final /* synthetic */ class TurboQ implements Runnable {
    public final /* synthetic */ int action;
    public final /* synthetic */ GroupCallStatusIcon f$1;

    public /* synthetic */ TurboQ(GroupCallStatusIcon groupCallStatusIcon, int i) {
        this.action = i;
        this.f$1 = groupCallStatusIcon;
    }

    @Override
    public final void run() {
        // Values 0, 1 and 2 each pick their own method; any other value, such as 3 or -1, falls to
        // the default branch.
        switch (this.action) {
            case 0:
                GroupCallStatusIcon.d(this.f$1);
                return;
            case 1:
                GroupCallStatusIcon.b(this.f$1);
                return;
            case 2:
                GroupCallStatusIcon.a(this.f$1);
                return;
            default:
                GroupCallStatusIcon.c(this.f$1);
                return;
        }
    }
}
