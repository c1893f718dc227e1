/*
 * Runs one of two actions on the held object, chosen by the byte: 0 calls
 * PollAddOptionFieldLayout$1.runDeferred, any other value calls load on it as a
 * RecentVotersCell.VotesList.
 */
package org.telegram.ui.Components.poll;

public final class TurboA implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;

    public TurboA(Object obj, byte b) {
        this.$r8$classId = b;
        this.f$0 = obj;
    }

    @Override
    public final void run() {
        byte b = this.$r8$classId;
        Object obj = this.f$0;
        switch (b) {
            case 0:
                PollAddOptionFieldLayout$1.runDeferred((PollAddOptionFieldLayout$1) obj);
                return;
            // Every non-zero byte lands here, so the object must then be a VotesList or the cast
            // throws ClassCastException.
            default:
                ((RecentVotersCell.VotesList) obj).load();
                return;
        }
    }
}
