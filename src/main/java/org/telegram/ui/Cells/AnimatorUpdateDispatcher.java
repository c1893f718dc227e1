/*
 * Routes ValueAnimator update callbacks to one of several static handlers, chosen by a byte type
 * code fixed at construction. The target is cast to that handler's class, so type and target must
 * be created as a matching pair or the cast fails. Codes 0 to 3 map to explicit cases, and every
 * other value falls through to ThemePreviewMessagesCell$1$1$1.
 */
package org.telegram.ui.Cells;

import android.animation.ValueAnimator;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
    public final byte type;
    public final Object target;

    public AnimatorUpdateDispatcher(Object o, byte type) {
        this.type = type;
        this.target = o;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Each case returns right after dispatching, so only one handler runs per update.
        switch (this.type) {
            case 0:
                AppIconsSelectorCell.IconHolderView.onIconAnimationUpdate((AppIconsSelectorCell.IconHolderView) this.target, animation);
                return;
            case 1:
                BotButton.onButtonAnimationUpdate((BotButton) this.target, animation);
                return;
            case 2:
                FeedItemCell.DurationLabel.onLabelAnimationUpdate((FeedItemCell.DurationLabel) this.target, animation);
                return;
            case 3:
                FeedPromptCell$2.onPromptAnimationUpdate((FeedPromptCell$2) this.target, animation);
                return;
            default:
                ThemePreviewMessagesCell$1$1$1.onPreviewAnimationUpdate((ThemePreviewMessagesCell$1$1$1) this.target, animation);
                return;
        }
    }
}
