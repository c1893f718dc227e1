/*
 * Shows an inline prompt card as a row in a universal recycler list. Factory wraps a Prompt in a
 * UItem with a precomputed signature, so the adapter rebinds only when that string changes. bind
 * then picks one of three paths: a full apply, a morph with a fade, or an in-place diff. onMeasure
 * stacks art, title, subtitle, wrapped chip rows and a button row, caching each top for onLayout,
 * so a layout pass must follow a measure. Height animations share heightFrom, heightProgress and
 * fold, which onMeasure combines into the measured height; stateAnimator and foldAnimator own
 * those values while they run.
 */
package org.telegram.ui.Cells;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

/** inline prompt card with a title, subtitle, optional art, selectable chips and buttons.
 *  the chip tag holds the chip id. a rebind with the same key updates in place (chip toggles,
 *  button state; rows are rebuilt with a height animation when they change); a changed
 *  stateKey fades out, rebuilds and fades back in via morphTo; prompts with a `folded`
 *  runnable collapse out (height→0 + fade) and then run it.
 *  chips animate like checkboxes */
public class FeedPromptCell extends ViewGroup implements NotificationCenter.NotificationCenterDelegate {

    /**
     * account handed to animated emoji drawables created for chips.
     */
    protected final int currentAccount;
    protected final Theme.ResourcesProvider resourcesProvider;

    /**
     * prompt currently shown; chip and button click listeners read it at click time, so a later
     * in-place update changes what a click runs without rebuilding the views.
     */
    private Prompt bound;
    /**
     * boundArtKey lets apply keep the existing art view while the key is unchanged; boundState is
     * the last applied stateKey, compared in bind to decide whether to morph.
     */
    private String boundArtKey, boundState;
    private boolean bare;
    /**
     * fold scales the measured height (1 full, 0 collapsed); heightProgress lerps from heightFrom
     * to the natural height, and heightFrom -1 means no height animation is active.
     */
    private float fold = 1, heightProgress = 1;
    private int heightFrom;

    /**
     * chips stay in the same order as prompt.chips, which lets updateInPlace compare them by index
     * and onLayout wrap them in spec order.
     */
    protected final ArrayList<Chip> chips = new ArrayList<>();
    protected final ArrayList<PromptButton> buttons = new ArrayList<>();

    protected final TextView title;
    private TextView subtitle;
    private View art;
    private ImageView close;

    /**
     * only the title is created here; subtitle, close button and art are added lazily the first
     * time a prompt needs them.
     */
    public FeedPromptCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.currentAccount = currentAccount;
        heightFrom = -1;
        // needed so onDraw runs for the bottom divider line.
        setWillNotDraw(false);

        title = new TextView(context);
        title.setTextSize(13);
        title.setTypeface(AndroidUtilities.bold());
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeBind.textColor(title, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        addView(title);
    }

    /**
     * plain data for one card; the cell never mutates it, and chip and button callbacks are looked
     * up from it at click time.
     */
    public static class Prompt {
        public String key, stateKey;
        public boolean bare;
        public final ArrayList<ChipSpec> chips = new ArrayList<>();
        /**
         * ids of the chips shown as checked; ids absent from chips are ignored.
         */
        public final HashSet<String> selected = new HashSet<>();
        public CharSequence title, subtitle;
        public Utilities.CallbackReturn<Context, View> art;
        public String artKey;
        /** pinch-out state applied in place to a FeedPinchArt */
        public Boolean pinchOut;
        public Utilities.Callback<String> onChip;
        public Runnable folded, onClose;
        public final ArrayList<ButtonSpec> buttons = new ArrayList<>();

        public Prompt(String key, String stateKey) {
            this.key = key;
            this.stateKey = stateKey;
        }

        /** content signature compared by the factory's contentsEquals: stateKey, bare, texts, art,
         *  close, chip ids with their selection, button texts with their state and folded */
        public String signature() {
            // e.g. stateKey "s", not bare, title "T", no subtitle or art, a close action, chip a
            // selected and b not, one enabled button "OK", no fold gives
            // "s|false|T|null|null|true|a+|b-|OKtrue|false". Callbacks other than the presence of
            // onClose and folded do not enter the string.
            StringBuilder sb = new StringBuilder(stateKey).append('|').append(bare).append('|').append(title).append('|').append(subtitle).append('|').append(artKey).append('|').append(onClose != null);
            for (ChipSpec chip : chips)
                sb.append('|').append(chip.id).append(selected.contains(chip.id) ? '+' : '-');
            for (ButtonSpec button : buttons)
                sb.append('|').append(button.text).append(button.enabled);
            return sb.append('|').append(folded != null).toString();
        }
    }

    public static class ChipSpec {
        public final String id;
        public final CharSequence text;
        /** inline emoji drawn before the chip text */
        public final String emoji;
        /** animated emoji drawn before the chip text; takes precedence over `emoji` */
        public long emojiDocumentId;

        public ChipSpec(String id, CharSequence text, String emoji) {
            this.id = id;
            this.text = text;
            this.emoji = emoji;
        }
    }

    /**
     * buttons are matched by position, so the index of a spec in Prompt.buttons is what a click
     * resolves against.
     */
    public static class ButtonSpec {
        public final CharSequence text;
        public final boolean primary, enabled;
        public final Runnable onClick;

        public ButtonSpec(CharSequence text, boolean primary, boolean enabled, Runnable onClick) {
            this.text = text;
            this.primary = primary;
            this.enabled = enabled;
            this.onClick = onClick;
        }
    }

    public static class Factory extends UItem.UItemFactory<FeedPromptCell> {
        static {
            // registers the factory when the class is loaded; items created through of() depend on
            // this registration.
            UItem.UItemFactory.setup(new Factory());
        }

        /**
         * wraps a prompt as a list item; the signature is computed once here, so mutating the
         * prompt afterwards is not seen by contentsEquals.
         */
        public static UItem of(Prompt prompt) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = prompt;
            item.object2 = prompt.signature();
            return item;
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((FeedPromptCell) view).bind((Prompt) item.object);
        }

        @Override
        public boolean contentsEquals(UItem item, UItem other) {
            // equal signatures mean the adapter treats the row as unchanged and skips bindView.
            return TextUtils.equals((String) item.object2, (String) other.object2);
        }

        @Override
        public FeedPromptCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new FeedPromptCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public boolean equals(UItem item, UItem other) {
            // rows are identified by key alone, so a new Prompt object with the same key rebinds
            // the same cell and bind takes its sameKey paths.
            return ((Prompt) item.object).key.equals(((Prompt) other.object).key);
        }

        @Override
        public boolean isClickable() {
            // the card itself takes no clicks; only its chips, buttons and close view are
            // interactive.
            return false;
        }
    }

    /**
     * chooses among morph (same key, new stateKey), in-place diff (same key and state) and full
     * apply (new key), then starts a fold if requested.
     */
    private void bind(Prompt prompt) {
        boolean sameKey = bound != null && bound.key.equals(prompt.key);
        boolean stateChanged = sameKey && !TextUtils.equals(boundState, prompt.stateKey);
        // a different prompt, or one no longer folding while a fold is in progress (or done),
        // starts from a clean state
        boolean resetNeeded = !sameKey || prompt.folded == null && (fold < 1 || foldAnimator != null);
        // ending the state animator rather than cancelling it runs its end listeners, then every
        // child gets full alpha and no offset so the new content is not left faded mid-animation.
        if (resetNeeded) {
            resetFold();
            if (stateAnimator != null) stateAnimator.end();
            for (int i = 0; i < getChildCount(); ++i) {
                getChildAt(i).setAlpha(1);
                getChildAt(i).setTranslationY(0);
            }
        }
        // assigned before any apply, so the morph lambda and the click listeners see the new
        // prompt.
        bound = prompt;
        if (stateChanged) {
            boundState = prompt.stateKey;
            // the lambda reads bound when the fade-out finishes, so whichever prompt is bound by
            // then is the one applied.
            morphTo(() -> apply(bound, false));
        } else if (sameKey && boundState != null) {
            updateInPlace(prompt);
        } else {
            boundState = prompt.stateKey;
            apply(prompt, false);
        }
        // runs after the contents are set; foldAway ignores the call while a fold is already
        // animating.
        if (prompt.folded != null)
            foldAway(prompt.folded);
    }

    /**
     * full rebuild: texts, art, close, and fresh chip and button views; the chip selection is set
     * without animation.
     */
    private void apply(Prompt prompt, boolean animateChips) {
        bare = prompt.bare;
        title.setVisibility(bare ? GONE : VISIBLE);
        title.setText(prompt.title);
        setSubtitle(prompt.subtitle);
        // the art view is rebuilt only when artKey changes, so an unchanged key keeps the existing
        // view and any state it holds.
        if (!TextUtils.equals(boundArtKey, prompt.artKey)) {
            boundArtKey = prompt.artKey;
            setArt(prompt.art == null ? null : prompt.art.run(getContext()));
        }
        setClose(prompt.onClose);
        // drops only chips and buttons; title, subtitle, art and close are reused and updated in
        // place.
        clearChipsAndButtons();
        for (ChipSpec spec : prompt.chips) {
            android.graphics.drawable.Drawable iconDrawable = null;
            AnimatedEmojiDrawable.SwapAnimatedEmojiDrawable animated = null;
            // a nonzero document id wins over the plain emoji string, matching the field comment
            // on ChipSpec.
            if (spec.emojiDocumentId != 0) {
                // 19dp matches the icon bounds set in addChip.
                animated = new AnimatedEmojiDrawable.SwapAnimatedEmojiDrawable(null, AndroidUtilities.dp(19));
                iconDrawable = animated;
                animated.setCurrentAccount(currentAccount);
                animated.set(spec.emojiDocumentId, false);
            } else if (spec.emoji != null) {
                iconDrawable = Emoji.getEmojiDrawable(spec.emoji);
                // retry without the variation selector
                if (iconDrawable == null)
                    iconDrawable = Emoji.getEmojiDrawable(spec.emoji.replace("\ufe0f", ""));
            }
            CharSequence chipText = spec.text;
            // icon failed to resolve for the plain-emoji path: inline the emoji into the text
            // so it isn't silently lost
            if (iconDrawable == null && spec.emoji != null)
                chipText = spec.emoji + " " + spec.text;
            // turns any emoji characters left in the text into drawable spans, including the
            // inlined fallback above.
            chipText = Emoji.replaceEmoji(chipText, null, false);
            Chip chip = addChip(chipText, iconDrawable);
            // the id tag is what updateInPlace matches against specs and uses to spot newly added
            // chips.
            chip.setTag(spec.id);
            if (animated != null) {
                chip.animatedEmoji = animated;
                animated.setParentView(chip);
                // a new chip is normally not attached yet, in which case Chip.onAttachedToWindow
                // attaches the drawable later; this covers the already-attached case.
                if (chip.isAttachedToWindow())
                    animated.attach();
            }
            chip.setChecked(prompt.selected.contains(spec.id), false);
            // the click only reports the id through onChip; the checked state changes when a
            // rebind arrives with a new selected set.
            chip.setOnClickListener(v -> {
                FeedPromptCell.lastChip = v;
                if (bound != null && bound.onChip != null)
                    bound.onChip.run(spec.id);
            });
        }
        for (int i = 0; i < prompt.buttons.size(); ++i) {
            ButtonSpec spec = prompt.buttons.get(i);
            PromptButton button = addButton(spec.text, spec.primary);
            button.setEnabled(spec.enabled);
            final int index = i;
            // looks the spec up by index in the current bound prompt, so an in-place update that
            // changed enabled or onClick takes effect; the size check covers a bound prompt with
            // fewer buttons.
            button.setOnClickListener(v -> {
                if (bound == null || index >= bound.buttons.size()) return;
                if (bound.buttons.get(index).enabled)
                    bound.buttons.get(index).onClick.run();
            });
        }
        requestLayout();
    }

    /** component-level morph to a different view state: fades the content out, runs `apply`,
     *  then animates the height from the old one and fades the new content in */
    public void morphTo(Runnable apply) {
        // with nothing visible to animate, the new content is applied at once and any running
        // morph is cancelled.
        if (!isAttachedToWindow() || getHeight() == 0) {
            if (stateAnimator != null) stateAnimator.cancel();
            apply.run();
            return;
        }
        // listeners are removed before cancelling because cancel fires onAnimationEnd, which for a
        // fade-out would run its apply and start a fade-in.
        if (stateAnimator != null) {
            stateAnimator.removeAllListeners();
            stateAnimator.cancel();
        }
        // the height before the change becomes the start of the height animation.
        int finalHeight = getHeight();
        ValueAnimator out = ValueAnimator.ofFloat(1, 0);
        stateAnimator = out;
        out.addUpdateListener(anim -> {
            float alpha = (float) anim.getAnimatedValue();
            for (int i = 0; i < getChildCount(); ++i) {
                getChildAt(i).setAlpha(alpha);
            }
        });
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // set before apply.run so the layout pass triggered by apply measures at the old
                // height (progress 0 yields heightFrom).
                heightFrom = finalHeight;
                heightProgress = 0;
                apply.run();
                for (int i = 0; i < getChildCount(); ++i) {
                    // the new content starts invisible and 6dp lower, then rises into place as the
                    // height grows.
                    getChildAt(i).setAlpha(0);
                    getChildAt(i).setTranslationY(AndroidUtilities.dp(6));
                }
                ValueAnimator in = ValueAnimator.ofFloat(0, 1);
                stateAnimator = in;
                in.addUpdateListener(anim -> {
                    heightProgress = (float) anim.getAnimatedValue();
                    // alpha reaches 1 at progress 1/1.4 ≈ 0.71, before the height settles; at
                    // progress 0.5, alpha is 0.7 and the offset is 3dp.
                    float alpha = Math.min(1f, heightProgress * 1.4f);
                    for (int i = 0; i < getChildCount(); ++i) {
                        getChildAt(i).setAlpha(alpha);
                        getChildAt(i).setTranslationY((1f - heightProgress) * AndroidUtilities.dp(6));
                    }
                    requestLayout();
                });
                in.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // -1 turns off the lerp in onMeasure, so the natural height is used again.
                        heightFrom = -1;
                        heightProgress = 1;
                        for (int i = 0; i < getChildCount(); ++i) {
                            getChildAt(i).setAlpha(1);
                            getChildAt(i).setTranslationY(0);
                        }
                        requestLayout();
                    }
                });
                in.setDuration(360);
                in.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
                in.start();
            }
        });
        out.setDuration(130);
        out.setInterpolator(CubicBezierInterpolator.EASE_OUT);
        out.start();
    }

    /**
     * a rounded pill button; primary ones are filled, the others get a light tint of the accent.
     */
    public class PromptButton extends TextView implements Theme.Colorable {
        private final boolean primary;

        public PromptButton(Context context, boolean primary) {
            super(context);
            this.primary = primary;
            setTextSize(14);
            setTypeface(AndroidUtilities.bold());
            setIncludeFontPadding(false);
            setGravity(Gravity.CENTER);
            setSingleLine();
            setEllipsize(TextUtils.TruncateAt.END);
            setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(14), 0);
            setMinWidth(AndroidUtilities.dp(72));
            // adds the press scale feedback.
            ScaleStateListAnimator.apply(this, .04f, 1.2f);
            updateColors();
        }

        @Override
        public final void addColorKeys(HashSet registry) {
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            updateColors();
        }

        @Override
        public void updateColors() {
            // primary: addButton background with buttonText; secondary: blue text on a 10% tint of
            // the same blue.
            int accent = Theme.getColor(primary ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundWhiteBlueText, resourcesProvider);
            int textColor = Theme.getColor(primary ? Theme.key_featuredStickers_buttonText : Theme.key_windowBackgroundWhiteBlueText, resourcesProvider);
            setTextColor(isEnabled() ? textColor : Theme.multAlpha(textColor, .6f));
            setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(15), primary ? accent : Theme.multAlpha(accent, .1f)));
            setForeground(Theme.createSimpleSelectorRoundRectDrawable(
                AndroidUtilities.dp(15), 0,
                Theme.multAlpha(primary ? textColor : accent, primary ? .18f : .25f)
            ));
            invalidate();
        }

        /**
         * in dp; onMeasure converts it for both the exact height and buttonsTop spacing.
         */
        static final int HEIGHT = 30;
    }

    /**
     * a checkbox-like chip that paints its own background: a 10% accent tint plus a filled circle
     * whose size follows fill (0 to 1).
     */
    public class Chip extends TextView implements Theme.Colorable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final RectF bounds = new RectF();

        private float fill;
        /**
         * touchX -1 means no touch was recorded, so the fill grows from the center.
         */
        private float touchX = -1, touchY;
        private ValueAnimator animator;
        /**
         * updateColors re-derives the text color only after updateTextColor has run once, leaving
         * the initial default alone until then.
         */
        private boolean textColorApplied;
        /**
         * starts at 0, so the first updateColors always sets the selector color; later calls skip
         * it when the theme color is unchanged.
         */
        private int lastRippleColor;
        AnimatedEmojiDrawable.SwapAnimatedEmojiDrawable animatedEmoji;

        public Chip(Context context) {
            super(context);
            setForeground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(14), 0, Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider), .25f)));
        }

        /**
         * blends blue text (fill 0) into buttonText (fill 1); at fill 0.5 the color is halfway
         * between them.
         */
        private void updateTextColor() {
            textColorApplied = true;
            int color = ColorUtils.blendARGB(
                Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider),
                Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider),
                fill
            );
            if (getCurrentTextColor() != color)
                setTextColor(color);
        }

        @Override
        public void updateColors() {
            try {
                if (textColorApplied)
                    updateTextColor();
                int rippleColor = Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider), .25f);
                if (rippleColor != lastRippleColor) {
                    lastRippleColor = rippleColor;
                    Theme.setSelectorDrawableColor(getForeground(), rippleColor, true);
                }
                invalidate();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        @Override
        public final void addColorKeys(HashSet registry) {
        }

        @Override
        public boolean verifyDrawable(android.graphics.drawable.Drawable who) {
            // accepting the animated emoji lets its invalidations redraw this chip.
            return who == animatedEmoji || super.verifyDrawable(who);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (animatedEmoji != null)
                animatedEmoji.attach();
        }

        @Override
        public void onDetachedFromWindow() {
            // stops the check animation and snaps fill to the selection state, so a reattached
            // chip shows a settled fill.
            if (animator != null)
                animator.cancel();
            fill = isSelected() ? 1 : 0;
            updateTextColor();
            if (animatedEmoji != null)
                animatedEmoji.detach();
            if (FeedPromptCell.lastChip == this)
                FeedPromptCell.lastChip = null;
            super.onDetachedFromWindow();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // remembers the press point so the next fill circle grows from where the user touched.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return super.onTouchEvent(event);
        }

        /** the inline prompts use chips as checkbox options, so give TalkBack/switch access the
         *  same state users get from standard checkable controls */
        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName("android.widget.CheckBox");
            info.setCheckable(true);
            info.setChecked(isSelected());
        }

        public void setChecked(boolean checked, boolean animated) {
            // an animated call with no change is a no-op; a non-animated call always applies,
            // which is how apply sets the initial state.
            if (animated && isSelected() == checked) return;
            setSelected(checked);
            if (animator != null) animator.cancel();
            if (!animated) {
                fill = checked ? 1 : 0;
                updateTextColor();
                invalidate();
                return;
            }
            // starts from the current fill, so reversing mid-animation continues from where the
            // circle is.
            animator = ValueAnimator.ofFloat(fill, checked ? 1 : 0);
            animator.setDuration(280);
            animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            animator.addUpdateListener(this::applyCheckFrame);
            animator.start();
        }

        private void applyCheckFrame(ValueAnimator animation) {
            fill = (float) animation.getAnimatedValue();
            updateTextColor();
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // draws the background before super.onDraw so the text and icon end up on top.
            int accent = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider);
            bounds.set(0, 0, getWidth(), getHeight());
            clip.rewind();
            clip.addRoundRect(bounds, AndroidUtilities.dp(14), AndroidUtilities.dp(14), Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            paint.setColor(Theme.multAlpha(accent, .1f));
            canvas.drawRect(bounds, paint);
            if (fill > 0) {
                // the fill grows as a circle from the touch point (or the center)
                float cx = touchX >= 0 ? touchX : getWidth() / 2f;
                float cy = touchX >= 0 ? touchY : getHeight() / 2f;
                // the radius reaches the farthest corner, so at fill 1 the circle covers the chip;
                // e.g. a 100x28 chip touched at (20,14) gives hypot(80,14) ≈ 81.2.
                float radius = (float) Math.hypot(Math.max(cx, getWidth() - cx), Math.max(cy, getHeight() - cy));
                clip.rewind();
                clip.addCircle(cx, cy, radius * fill, Path.Direction.CW);
                // intersects with the rounded-rect clip, so the circle never leaks past the
                // rounded corners.
                canvas.clipPath(clip);
                paint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
                canvas.drawRect(bounds, paint);
            }
            canvas.restore();
            super.onDraw(canvas);
        }
    }

    /**
     * appends after all other children; the buttons list order defines the left-to-right order
     * (reversed in RTL).
     */
    public PromptButton addButton(CharSequence text, boolean primary) {
        PromptButton button = new PromptButton(getContext(), primary);
        button.setText(text);
        button.setContentDescription(text);
        buttons.add(button);
        addView(button);
        return button;
    }

    /**
     * creates a chip and appends it to chips and the view tree; the tag and checked state are set
     * by the caller.
     */
    public Chip addChip(CharSequence text, android.graphics.drawable.Drawable icon) {
        Chip chip = new Chip(getContext());
        chip.setTextSize(13);
        chip.setTypeface(AndroidUtilities.bold());
        chip.setIncludeFontPadding(false);
        chip.setGravity(Gravity.CENTER);
        chip.setText(text);
        // start padding shrinks from 11 to 8dp when an icon leads the text.
        chip.setPadding(AndroidUtilities.dp(icon != null ? 8 : 11), 0, AndroidUtilities.dp(11), 0);
        if (icon != null) {
            // explicit bounds are required because the relative compound setter uses the
            // drawable's own bounds; relative placement puts the icon at the start side in RTL
            // too.
            icon.setBounds(0, 0, AndroidUtilities.dp(19), AndroidUtilities.dp(19));
            chip.setCompoundDrawablesRelative(icon, null, null, null);
            chip.setCompoundDrawablePadding(AndroidUtilities.dp(5));
        }
        ScaleStateListAnimator.apply(chip);
        chip.setContentDescription(text);
        chips.add(chip);
        addView(chip);
        return chip;
    }

    /**
     * only chips and buttons are removed; callers re-add them in spec order.
     */
    public void clearChipsAndButtons() {
        for (Chip chip : chips) removeView(chip);
        for (PromptButton button : buttons) removeView(button);
        chips.clear();
        buttons.clear();
    }

    /** reconcile in place: same chips (by index, by id+text) and same button count →
     *  keep views and only animate the diffs; otherwise rebuild the rows and fade in
     *  any chip that's new vs before the rebuild */
    private void updateInPlace(Prompt prompt) {
        // the views are kept only if the counts match and each chip has the same id and text at
        // the same index.
        boolean fixedFresh = prompt.chips.size() == chips.size() && prompt.buttons.size() == buttons.size();
        for (int i = 0; fixedFresh && i < chips.size(); ++i) {
            fixedFresh = TextUtils.equals((String) chips.get(i).getTag(), prompt.chips.get(i).id)
                && TextUtils.equals(chips.get(i).getText().toString(), prompt.chips.get(i).text.toString());
        }
        if (!fixedFresh) {
            // ids present before the rebuild, so only chips that are new fade in.
            HashSet<String> before = new HashSet<>();
            for (Chip chip : chips)
                if (chip.getTag() instanceof String)
                    before.add((String) chip.getTag());
            // captured before apply changes the rows, as the start of the height animation.
            int oldHeight = getHeight();
            apply(prompt, false);
            // no animation off-screen, on first layout or while a fold owns the height.
            if (isAttachedToWindow() && oldHeight > 0 && foldAnimator == null) {
                for (Chip chip : chips)
                    if (!before.contains(chip.getTag()))
                        chip.setAlpha(0);
                // cancelled before heightFrom is set, because a cancelled state animator's end
                // listener resets heightFrom to -1.
                if (stateAnimator != null) stateAnimator.cancel();
                heightFrom = oldHeight;
                heightProgress = 0;
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                stateAnimator = animator;
                animator.addUpdateListener(anim -> {
                    heightProgress = (float) anim.getAnimatedValue();
                    for (Chip chip : chips)
                        if (!before.contains(chip.getTag()))
                            chip.setAlpha(Math.min(1f, heightProgress * 1.3f));
                    requestLayout();
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        heightFrom = -1;
                        heightProgress = 1;
                        for (Chip chip : chips)
                            chip.setAlpha(1f);
                        requestLayout();
                    }
                });
                animator.setDuration(320);
                animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
                animator.start();
            }
            return;
        }
        // fixed-size content diff → animate the checkbox toggles, set the live values
        for (int i = 0; i < chips.size(); ++i)
            chips.get(i).setChecked(prompt.selected.contains(prompt.chips.get(i).id), true);
        for (int i = 0; i < buttons.size(); ++i) {
            PromptButton button = buttons.get(i);
            ButtonSpec spec = prompt.buttons.get(i);
            // text is set only when it differs, avoiding a relayout on every rebind.
            if (!TextUtils.equals(button.getText(), spec.text))
                button.setText(spec.text);
            button.setEnabled(spec.enabled);
        }
        // titles crossfade: a 125ms fade out, then animateTitle sets the text and fades back in.
        if (!TextUtils.equals(title.getText(), prompt.title)) {
            CharSequence newTitle = prompt.title;
            title.animate().cancel();
            title.animate().alpha(0).setDuration(125).withEndAction(() -> animateTitle(newTitle)).start();
        }
        // pinchOut reaches the art only through this in-place path; a full apply leaves the art
        // untouched.
        if (art instanceof FeedPinchArt && prompt.pinchOut != null)
            ((FeedPinchArt) art).setPinchOut(prompt.pinchOut, true);
        setSubtitle(prompt.subtitle);
        setClose(prompt.onClose);
    }

    /** second half of the title fade swap */
    private void animateTitle(CharSequence text) {
        title.setText(text);
        // clears the end action that invoked this method, so the fade-in does not call
        // animateTitle again.
        title.animate().alpha(1f).setDuration(125).withEndAction(null).start();
    }

    /**
     * the unscaled height from the last measure; applyFoldFrame uses it to finish the fold early.
     */
    private int naturalHeight;
    private ValueAnimator stateAnimator;

    /** collapses the card height to zero while fading the content out */
    private ValueAnimator foldAnimator;

    /** draw children clipped while the card folds or animates its height */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // the clip stops children drawing outside the shrinking bounds and leaves the bottom pixel
        // row to the divider from onDraw.
        boolean clip = fold < 1 || heightFrom >= 0;
        if (clip) { canvas.save(); canvas.clipRect(0, 0, getWidth(), getHeight() - 1); }
        super.dispatchDraw(canvas);
        if (clip) canvas.restore();
    }

    public void foldAway(Runnable done) {
        // only one fold at a time; repeated binds with folded set do not restart it.
        if (foldAnimator != null) return;
        if (!isAttachedToWindow() || getHeight() == 0) {
            // nothing on screen to animate: run the action right away
            if (done != null) done.run();
            return;
        }
        // finish may be called by the early check in applyFoldFrame and by the end listener; the
        // flag makes done run once.
        boolean[] ran = { false };
        Runnable finish = () -> { if (!ran[0]) { ran[0] = true; if (done != null) done.run(); } };
        foldAnimator = ValueAnimator.ofFloat(1, 0);
        foldAnimator.addUpdateListener(anim -> applyFoldFrame(finish, anim));
        foldAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) { finish.run(); }
        });
        foldAnimator.setDuration(380);
        foldAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        foldAnimator.start();
    }

    private void applyFoldFrame(Runnable finish, ValueAnimator animation) {
        // fold falls from 1 to 0; with naturalHeight 120 the measured height is round(120*fold),
        // and finish runs once fold < 1/120, before the animator ends.
        fold = (float) animation.getAnimatedValue();
        // child alpha is derived from fold through FadeRange, which is evaluated each frame so
        // content fades as the card shrinks.
        float alpha = FadeRange.alpha(fold, .35f, .65f, 0f);
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).setAlpha(alpha);
        }
        requestLayout();
        // finish as soon as the card is practically gone
        if (fold * naturalHeight < 1f) finish.run();
    }

    /** stop any fold and restore full height and opacity */
    public void resetFold() {
        // listeners are removed before cancelling so the cancel does not run finish and fire the
        // done callback.
        if (foldAnimator != null) { foldAnimator.removeAllListeners(); foldAnimator.cancel(); foldAnimator = null; }
        if (fold < 1) {
            fold = 1;
            for (int i = 0; i < getChildCount(); ++i) getChildAt(i).setAlpha(1f);
            requestLayout();
        }
    }

    /**
     * the close view is created once and reused; a null action only hides it, and the listener is
     * replaced on every call.
     */
    public void setClose(Runnable onClose) {
        if (onClose == null) {
            if (close != null) close.setVisibility(GONE);
            return;
        }
        if (close == null) {
            close = new ImageView(getContext());
            close.setScaleType(ImageView.ScaleType.FIT_CENTER);
            close.setImageResource(R.drawable.msg_close);
            close.setPadding(AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6));
            ThemeBind.colorFilter(close, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider, PorterDuff.Mode.SRC_IN);
            close.setBackground(Theme.AdaptiveRipple.filledCircle());
            close.setContentDescription(LocaleController.getString(R.string.Close));
            addView(close);
        }
        close.setVisibility(VISIBLE);
        close.setOnClickListener(v -> onClose.run());
    }

    public void setArt(View view) {
        // replacing removes the old view; passing the current view again changes nothing.
        if (art != view) {
            if (art != null) removeView(art);
            this.art = view;
            if (view != null) addView(view);
        }
    }

    public void setSubtitle(CharSequence text) {
        // null or empty hides the subtitle but keeps the view for reuse, and onMeasure then skips
        // it.
        if (TextUtils.isEmpty(text)) {
            if (subtitle != null) subtitle.setVisibility(View.GONE);
            return;
        }
        if (subtitle == null) {
            subtitle = new TextView(getContext());
            subtitle.setTextSize(13);
            subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
            subtitle.setLineSpacing(AndroidUtilities.dp(1.5f), 1f);
            subtitle.setIncludeFontPadding(false);
            ThemeBind.textColor(subtitle, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
            addView(subtitle);
        }
        subtitle.setVisibility(View.VISIBLE);
        subtitle.setText(text);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // every top used here was cached by the preceding onMeasure.
        int width = getWidth();
        if (art != null) {
            int left = (width - art.getMeasuredWidth()) / 2;
            art.layout(left, artTop, left + art.getMeasuredWidth(), artTop + art.getMeasuredHeight());
        }
        // a 36dp square 8dp from the right edge and 4dp from the top, in both layout directions.
        if (close != null && close.getVisibility() == VISIBLE)
            close.layout(width - AndroidUtilities.dp(8) - AndroidUtilities.dp(36), AndroidUtilities.dp(4), width - AndroidUtilities.dp(8), AndroidUtilities.dp(40));
        // 40dp margins when close is shown, so centered text cannot run under it; the same value
        // sets textWidth in onMeasure.
        int margin = AndroidUtilities.dp(close != null && close.getVisibility() == VISIBLE ? 40 : 14);
        title.layout(margin, titleTop, width - margin, titleTop + titleHeight);
        if (subtitle != null && subtitle.getVisibility() == View.VISIBLE)
            subtitle.layout(margin, subtitleTop, width - margin, subtitleTop + subtitle.getMeasuredHeight());
        // must equal chipWidth in onMeasure, or the rows wrapped here would differ from the height
        // measured there.
        int chipMargin = bare ? BARE_START + AndroidUtilities.dp(14) : AndroidUtilities.dp(28);
        int maxRowWidth = width - chipMargin;
        int cursorY = chipsTop;
        int rowStart = 0;
        while (rowStart < chips.size()) {
            // take as many chips as fit into this row
            int rowWidth = 0;
            int rowEnd = rowStart;
            // greedy fill; the first chip of a row is always taken. With a maxRowWidth of 300 and
            // widths 120, 100, 90: 120, then 225, then 320 > 300, so the row holds two chips.
            while (rowEnd < chips.size()) {
                int nextWidth = chips.get(rowEnd).getMeasuredWidth();
                if (rowWidth != 0)
                    nextWidth += rowWidth + AndroidUtilities.dp(5);
                if (rowWidth > 0 && nextWidth > maxRowWidth)
                    break;
                rowEnd++;
                rowWidth = nextWidth;
            }
            // bare rows hang from the rail (RTL: from the right); bubbles center
            int startX;
            // bare rows hang from the rail at BARE_START (right-aligned in RTL); bubble rows are
            // centered.
            if (bare)
                startX = LocaleController.isRTL ? width - BARE_START - rowWidth : BARE_START;
            else
                startX = (width - rowWidth) / 2;
            for (int i = rowStart; i < rowEnd; ++i) {
                // in RTL the chips in a row are placed in reverse, so the first spec ends up
                // rightmost.
                Chip chip = chips.get(LocaleController.isRTL ? rowStart + rowEnd - 1 - i : i);
                chip.layout(startX, cursorY, startX + chip.getMeasuredWidth(), cursorY + AndroidUtilities.dp(28));
                startX += chip.getMeasuredWidth() + AndroidUtilities.dp(5);
            }
            // the row pitch is 28dp of chip plus a 6dp gap, matching the 34dp step in onMeasure.
            cursorY += AndroidUtilities.dp(34);
            rowStart = rowEnd;
        }
        if (!buttons.isEmpty()) {
            int rowWidth = 0;
            // all buttons have the same width after onMeasure, so this centers the row with 8dp
            // gaps.
            for (View button : buttons) rowWidth += button.getMeasuredWidth() + (rowWidth > 0 ? AndroidUtilities.dp(8) : 0);
            int startX = (width - rowWidth) / 2;
            for (int i = 0; i < buttons.size(); ++i) {
                // RTL reverses the button order so the first spec sits on the right.
                View button = buttons.get(LocaleController.isRTL ? buttons.size() - 1 - i : i);
                button.layout(startX, buttonsTop, startX + button.getMeasuredWidth(), buttonsTop + button.getMeasuredHeight());
                startX += button.getMeasuredWidth() + AndroidUtilities.dp(8);
            }
        }
    }

    /**
     * positions computed in onMeasure and read by onLayout.
     */
    private int artTop, titleTop, titleHeight, subtitleTop, chipsTop, buttonsTop;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int chipMargin = bare ? BARE_START + AndroidUtilities.dp(14) : AndroidUtilities.dp(28);
        int chipWidth = width - chipMargin;
        int closeRoom = AndroidUtilities.dp(close != null && close.getVisibility() == VISIBLE ? 40 : 14);
        int textWidth = width - closeRoom * 2;
        // the top padding when there is no art; art replaces it with its own top plus a 13dp gap.
        int y = AndroidUtilities.dp(11);
        /** measure children */
        if (art != null) {
            ViewGroup.LayoutParams params = art.getLayoutParams();
            // art layout params win when positive; otherwise the art gets the chip width and 64dp.
            int artWidth = params != null && params.width > 0 ? params.width : chipWidth;
            int artHeight = params != null && params.height > 0 ? params.height : AndroidUtilities.dp(64);
            art.measure(MeasureSpec.makeMeasureSpec(artWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(artHeight, MeasureSpec.EXACTLY));
            artTop = AndroidUtilities.dp(15);
            y = artTop + art.getMeasuredHeight() + AndroidUtilities.dp(13);
        }
        if (close != null && close.getVisibility() == VISIBLE)
            close.measure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(36), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(36), MeasureSpec.EXACTLY));
        // a first measure finds the line count; single-line titles are then remeasured at a fixed
        // 20dp.
        title.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        titleTop = y;
        // a single-line title gets a fixed line height
        if (title.getLineCount() <= 1)
            title.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(20), MeasureSpec.EXACTLY));
        titleHeight = title.getMeasuredHeight();
        y += titleHeight + AndroidUtilities.dp(5);
        // bare cards hide the title, so titleHeight is zeroed and the content restarts at 10dp.
        if (bare) { titleHeight = 0; y = AndroidUtilities.dp(10); }
        if (subtitle != null && subtitle.getVisibility() == View.VISIBLE) {
            subtitle.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            subtitleTop = y - AndroidUtilities.dp(1);
            y += subtitle.getMeasuredHeight() + AndroidUtilities.dp(9);
        }
        chipsTop = y;
        int rowWidth = 0;
        // repeats the wrapping from onLayout to count rows; each wrap adds 34dp and the last row
        // adds 28dp, so three rows take 96dp.
        for (int i = 0; i < chips.size(); ++i) {
            Chip chip = chips.get(i);
            chip.measure(MeasureSpec.makeMeasureSpec(chipWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(28), MeasureSpec.EXACTLY));
            int nextWidth = rowWidth + chip.getMeasuredWidth() + (rowWidth != 0 ? AndroidUtilities.dp(5) : 0);
            if (rowWidth > 0 && nextWidth > chipWidth) {
                y += AndroidUtilities.dp(34);
                rowWidth = 0;
                nextWidth = chip.getMeasuredWidth();
            }
            rowWidth = nextWidth;
        }
        if (!chips.isEmpty()) y += AndroidUtilities.dp(28);
        if (!buttons.isEmpty()) {
            // a 12dp gap after the chip rows, and only 2dp when the buttons directly follow the
            // text.
            buttonsTop = (chips.isEmpty() ? AndroidUtilities.dp(2) : AndroidUtilities.dp(12)) + y;
            rowWidth = 0;
            for (PromptButton button : buttons) {
                button.measure(MeasureSpec.makeMeasureSpec(chipWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(PromptButton.HEIGHT), MeasureSpec.EXACTLY));
                rowWidth += button.getMeasuredWidth() + (rowWidth > 0 ? AndroidUtilities.dp(8) : 0);
            }
            // all buttons share the widest one's width, capped so the row fits
            int maxWidth = 0;
            for (PromptButton button : buttons)
                maxWidth = Math.max(maxWidth, button.getMeasuredWidth());
            // e.g. with chipWidth 300, two buttons and a widest button of 180, the cap is
            // (300-8)/2 = 146, so both buttons become 146 wide.
            maxWidth = Math.min(maxWidth, (chipWidth - AndroidUtilities.dp(8) * (buttons.size() - 1)) / buttons.size());
            for (PromptButton button : buttons)
                button.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(PromptButton.HEIGHT), MeasureSpec.EXACTLY));
            y = buttonsTop + AndroidUtilities.dp(PromptButton.HEIGHT);
        }
        // when nothing follows the title, the trailing spacing is trimmed by 8dp (with art) or
        // 5dp.
        if (chips.isEmpty() && buttons.isEmpty() && !(subtitle != null && subtitle.getVisibility() == View.VISIBLE) && !bare)
            y -= AndroidUtilities.dp(art != null ? 8 : 5);
        naturalHeight = y + AndroidUtilities.dp(bare ? 14 : 13);
        // e.g. heightFrom 200, natural 260 and progress 0.25 give 215; fold then scales it, so
        // fold 0.5 makes it 108.
        int height = heightFrom >= 0 ? Math.round(AndroidUtilities.lerp(heightFrom, naturalHeight, heightProgress)) : naturalHeight;
        setMeasuredDimension(width, Math.round((height) * fold));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // the weak observer pairs with the removal on detach; emoji loads trigger a chip redraw.
        NotificationCenter.getGlobalInstance().addWeakObserver(this, NotificationCenter.emojiLoaded);
    }

    @Override
    public void onDetachedFromWindow() {
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.emojiLoaded);
        // settle any running state morph
        if (stateAnimator != null) stateAnimator.end();
        super.onDetachedFromWindow();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // every chip is invalidated whichever emoji loaded, so inline emoji spans redraw once
        // their images are available.
        for (Chip chip : chips)
            chip.invalidate();
    }

    /**
     * already in pixels, converted when the class is initialized; used unconverted in layout math.
     */
    private final static int BARE_START = AndroidUtilities.dp(20);

    @Override
    public void onDraw(Canvas canvas) {
        // bare cards have no divider.
        if (bare) return;
        // the divider sits on the last pixel row with 14dp insets; the clip in dispatchDraw keeps
        // animating children off it.
        canvas.drawLine(AndroidUtilities.dp(14), getHeight() - 1, getWidth() - AndroidUtilities.dp(14), getHeight() - 1, Theme.dividerPaint);
    }

    /**
     * set on every chip click and shared by all instances.
     */
    public static View lastChip = null;
}
