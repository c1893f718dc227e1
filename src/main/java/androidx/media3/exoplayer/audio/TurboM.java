/*
 * Defers a call that needs a target, one object argument and two long values, selected by an id in
 * run. The branches cover audio and video decoder events, group call messages, notification
 * settings, topic picking, opening a forum topic, a gift sheet, a story caption and handing
 * available bytes to a listener. The three constructors fill the same five fields and differ only
 * in parameter order; the third fixes the id at 7. Each branch casts e and b to the types its id
 * expects, so a mismatch throws ClassCastException.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.DebugLog;
import org.telegram.messenger.AccountController;
import org.telegram.messenger.ResultCallback;
import org.telegram.messenger.voip.GroupCallMessagesController;
import org.telegram.messenger.TopicKey;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.ChatNotificationsPopupWrapper;
import org.telegram.ui.Components.Forum.ForumUtilities;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stories.StoryCaptionEditor;
import org.telegram.ui.TopicsPickerFragment;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.DialogPickerActivity;

import stream.ByteRequest;
import stream.SandboxExecutors;

public final class TurboM implements Runnable {
    public final int a;
    /**
     * Object argument, cast per branch to a String, byte array, HashSet, fragment, callback, text
     * or request.
     */
    public final Object b;
    public final long c;
    public final long d;
    /**
     * Target of the call. It is passed first in cases 0 to 3 and last in case 6, and it is the
     * receiver in case 7.
     */
    public final Object e;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                AudioRendererEventListener.EventDispatcher.m((AudioRendererEventListener.EventDispatcher) this.e, (String) this.b, this.c, this.d);
                return;
            case 1:
                VideoRendererEventListener.EventDispatcher.a((VideoRendererEventListener.EventDispatcher) this.e, (String) this.b, this.c, this.d);
                return;
            case 2:
                GroupCallMessagesController.c((GroupCallMessagesController) this.e, this.c, this.d, (byte[]) this.b);
                return;
            case 3:
                ChatNotificationsPopupWrapper.p((ChatNotificationsPopupWrapper) this.e, this.c, this.d, (HashSet) this.b);
                return;
            case 4:
                DialogPickerActivity picker = (DialogPickerActivity) this.e;
                long dialogId = this.c;
                long topicId = this.d;
                TopicsPickerFragment caller = (TopicsPickerFragment) this.b;
                // With a delegate, the selection becomes a one-element list holding the dialog and
                // topic key. That list is sent with the picker's notify, schedule and effect
                // settings and the calling fragment. Without a delegate the picker just closes.
                if (picker.delegate != null) {
                    ArrayList dialogs = new ArrayList();
                    dialogs.add(TopicKey.of(dialogId, topicId));
                    picker.delegate.didSelectDialogs(picker, dialogs, null, false, picker.sendNotify, picker.scheduleDate, picker.effectId, caller);
                    // With resetDelegate set, the callback fires only once: a second run would
                    // take the finishFragment branch instead.
                    if (picker.resetDelegate) {
                        picker.delegate = null;
                    }
                } else {
                    picker.finishFragment();
                }
                return;
            case 5:
                LaunchActivity activity = (LaunchActivity) this.e;
                long chatId = this.c;
                long forumTopicId = this.d;
                ChatFragment chatFragment = (ChatFragment) this.b;
                String tag = LaunchActivity.TAG;
                // The topic found here is only logged. The fragment is shown whether or not the
                // lookup returns one.
                TLRPC.TL_forumTopic topic = AccountController.getInstance(activity.currentAccount).topicsController.findTopic(chatId, forumTopicId);
                DebugLog.log("LaunchActivity openForum after load " + chatId + " " + forumTopicId + " TL_forumTopic " + topic);
                // Nothing is shown when the activity has no action bar layout.
                if (activity.actionBarLayout != null) {
                    // The key uses the negated chat id, so chat 123 with topic 5 gives key (-123,
                    // 5), while the lookup above used the positive id.
                    ForumUtilities.applyTopic(chatFragment, TopicKey.of(-chatId, forumTopicId));
                    activity.getActionBarLayout().presentFragment(chatFragment);
                    return;
                }
                return;
            case 6:
                StarGiftSheet.K2(this.c, this.d, (ResultCallback) this.b, (StarGiftSheet) this.e);
                return;
            // Case 7 comes from the dedicated constructor. The first long is passed before the
            // text and the second after it.
            case 7:
                long firstId = this.c;
                ((StoryCaptionEditor) this.e).n(firstId, (TLRPC.TL_textWithEntities) this.b, this.d);
                return;
            default:
                SandboxExecutors sandboxExecutors = (SandboxExecutors) this.e;
                ByteRequest request = (ByteRequest) this.b;
                long position = this.c;
                long length = this.d;
                Object lock = sandboxExecutors.lock;
                // The cancelled and closed flags are read under the shared lock. If either is set,
                // the bytes are dropped and the listener is not called.
                synchronized (lock) {
                    if (request.cancelled) {
                        return;
                    }
                    if (request.closed) {
                        return;
                    }
                }
                // The listener runs after the lock is released, so the lock is not held while the
                // stream id, buffer, position and length are handled.
                sandboxExecutors.listener.onBytesAvailable(request.streamId, request.buffer, position, length);
                return;
        }
    }

    /**
     * This constructor and the next differ only in whether the object argument comes after or
     * before the two longs. Both take the id last.
     */
    public TurboM(Object target, long first, long second, Object argument, int id) {
        this.a = id;
        this.e = target;
        this.c = first;
        this.d = second;
        this.b = argument;
    }

    public TurboM(Object target, Object argument, long first, long second, int id) {
        this.a = id;
        this.e = target;
        this.b = argument;
        this.c = first;
        this.d = second;
    }

    /**
     * Fixes the id at 7, so run calls the caption editor with the first long, the text and the
     * second long.
     */
    public TurboM(StoryCaptionEditor captionEditor, long first, TLRPC.TL_textWithEntities text, long second) {
        this.a = 7;
        this.e = captionEditor;
        this.c = first;
        this.b = text;
        this.d = second;
    }
}
