/*
 * Keeps one header state (alpha, vertical offset, availability, mode) and mirrors it onto two
 * action bars, of which at most one is ever visible: the simple bar when simple is set, the legacy
 * bar otherwise, and neither when unavailable. Setters store a value and call apply, which
 * recomputes both bars. Alpha changes are also reported to the listener, and the ALPHA property
 * lets animators drive setAlpha.
 */
package org.telegram.ui.Components;

import android.view.View;

import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.SimpleActionBar;

public class ChatAttachAlertHeader {
    /**
     * Animation property named headerAlpha that routes animator reads and writes through getAlpha
     * and setAlpha, so animated changes still reach the bars and the listener.
     */
    public static final AnimationProperties.FloatProperty<ChatAttachAlertHeader> ALPHA = new AnimationProperties.FloatProperty<ChatAttachAlertHeader>("headerAlpha") {
        @Override
        public Float get(ChatAttachAlertHeader root) {
            return root.getAlpha();
        }
        @Override
        public void setValue(ChatAttachAlertHeader root, float value) {
            root.setAlpha(value);
        }
    };

    private final ActionBar legacyBar;
    private final SimpleActionBar simpleBar;
    private final Listener listener;

    private boolean pinned;
    private float translationY;
    private float alpha;
    private float halfShown;
    private boolean available = true;
    private boolean simple = true;

    public ChatAttachAlertHeader(ActionBar legacyBar, SimpleActionBar simpleBar, Listener listener) {
        this.legacyBar = legacyBar;
        this.simpleBar = simpleBar;
        this.listener = listener;
        // Applied once here so both bars start consistent: with alpha and halfShown at 0, both
        // come out invisible.
        apply();
    }

    private void apply() {
        float legacyAlpha = !simple && available ? alpha : 0;
        // halfShown is a floor only for the simple bar: with alpha 0.2 and halfShown 0.6 the
        // simple bar gets 0.6, while the legacy bar would get just 0.2.
        float simpleAlpha = simple && available ? Math.max(alpha, halfShown) : 0;

        legacyBar.setAlpha(legacyAlpha);
        // A bar at alpha 0 is made INVISIBLE rather than GONE, so it keeps its layout space but
        // stops drawing.
        legacyBar.setVisibility(legacyAlpha > 0 ? View.VISIBLE : View.INVISIBLE);

        simpleBar.setAlpha(simpleAlpha);
        simpleBar.setVisibility(simpleAlpha > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public float getAlpha() {
        return alpha;
    }
    /**
     * Unlike apply, this ignores halfShown and reports the alpha the simple bar would get from
     * alpha alone.
     */
    public float getSimpleAlpha() {
        return simple && available ? alpha : 0;
    }
    public float getTranslationY() {
        return translationY;
    }

    public boolean isAvailable() {
        return available;
    }
    public boolean isPinned() {
        return pinned;
    }
    public boolean isSimple() {
        return simple;
    }

    public void setAlpha(float alpha) {
        // Equal values return early, so the listener only hears real changes.
        if (this.alpha == alpha) return;

        float prev = this.alpha;
        this.alpha = alpha;
        apply();

        // Called after apply, so the listener sees the bars already updated, and prev shows which
        // way the change went.
        listener.onHeaderAlphaChanged(prev, alpha);
    }
    public void setAvailable(boolean available) {
        if (this.available != available) {
            this.available = available;
            apply();
        }
    }
    public void setHalfShown(float halfShown) {
        if (this.halfShown != halfShown) {
            this.halfShown = halfShown;
            apply();
        }
    }
    public void setPinned(boolean pinned) {
        // Only stored; it affects neither bar's alpha nor its visibility.
        this.pinned = pinned;
    }
    public void setSimple(boolean simple) {
        if (this.simple != simple) {
            this.simple = simple;
            apply();
        }
    }
    /**
     * Applied to both bars whichever is visible, so switching mode keeps the same offset.
     */
    public void setTranslationY(float translationY) {
        if (this.translationY == translationY) return;

        this.translationY = translationY;
        legacyBar.setTranslationY(translationY);
        simpleBar.setTranslationY(translationY);
    }

    public interface Listener {
        void onHeaderAlphaChanged(float prev, float alpha);
    }
}
