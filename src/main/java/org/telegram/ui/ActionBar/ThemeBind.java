/*
 * Public bind methods resolve a Spec or a bare key to a color, paint it right away, and record a
 * Binding in a Bindings object kept in the view's R.id.theme_bind tag. The tag holds six fixed
 * slots for text, hint, link, highlight, background and image-filter colors. It also holds a list
 * of drawable color filters, a list of numbered built-in or callback slots, and one background
 * drawable with content and ripple bindings. update(view) re-resolves each record and repaints it
 * after a compare step suited to its kind. updateAll, updateTree and updateAllForFrame drive
 * update(view) by walking view trees from AndroidUtilities.allGlobalViews(), and also call
 * Theme.Colorable.updateColors on views and their background and foreground drawables.
 * collectColorKeys reuses the same walk to gather every color key those bindings and Colorables
 * depend on.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.RadioButton;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Binds theme color keys to view properties and re-applies them when the theme changes.
 * Bindings are stored on the view as a tag and store color keys and rules, not resolved colors;
 * every update re-resolves them through {@code Theme.getColor}. A binding is re-applied only while
 * the view still shows the color it last painted (or already the new one), so a color that was set
 * elsewhere is left alone.
 */
public final class ThemeBind {

    /**
     * No instances are made; every member is static, and all per-view state lives in the view's
     * tag.
     */
    private ThemeBind() {
    }

    // Indices into Bindings.slots.
    private static final int TEXT = 0;                // textColor
    private static final int HINT = 1;                // hintTextColor
    private static final int LINK = 2;                // linkTextColor
    private static final int HIGHLIGHT = 3;           // highlightColor
    private static final int BACKGROUND = 4;          // backgroundColor
    /**
     * These six indices must stay below SLOTS (6), which sizes Bindings.slots; update and addKeys
     * loop over exactly that range.
     */
    private static final int COLOR_FILTER = 5;        // colorFilter
    // Codes of the built-in slots kept in Bindings.custom.
    private static final int SLOT_AB_ITEMS = 1;            // actionBarItemsColor, non-action-mode
    private static final int SLOT_AB_ITEMS_AM = 2;         // actionBarItemsColor, action-mode
    private static final int SLOT_AB_SELECTOR = 3;         // actionBarItemsBackgroundColor
    private static final int SLOT_AB_SELECTOR_AM = 4;      // actionBarItemsBackgroundColor, action-mode
    private static final int SLOT_AB_TITLE = 5;            // actionBarTitleColor
    private static final int SLOT_AB_SUBTITLE = 6;         // actionBarSubtitleColor
    private static final int SLOT_LIST_SELECTOR = 20;      // listSelectorColor
    private static final int SLOT_LIST_GLOW = 21;          // listGlowColor
    private static final int SLOT_THEMED_BACKGROUND = 22;  // themedBackground
    private static final int SLOT_RADIO = 23;              // radioColors, idle
    private static final int SLOT_RADIO_CHECKED = 24;      // radioColors, checked
    private static final int SLOT_CURSOR = 30;             // cursorColor
    private static final int SLOT_LINE = 31;               // lineColors, idle
    private static final int SLOT_LINE_ACTIVE = 32;        // lineColors, focused
    private static final int SLOT_LINE_ERROR = 33;         // lineColors, error
    private static final int SLOT_EDIT_HINT = 34;          // editHintColor
    private static final int SLOT_EDIT_HEADER_HINT = 35;   // editHeaderHintColor
    private static final int SLOT_EDIT_HANDLES = 36;       // editHandlesColor

    // transform / op code for a rule: the color resolves to getColor(key) with an optional tweak
    private static final int OP_NONE = 0;           // the color unchanged
    /**
     * resolve switches on these codes. key2 is read only by OP_BLEND and OP_BLEND_OVER, and value
     * only by OP_ALPHA, OP_MULT_ALPHA and OP_BLEND.
     */
    private static final int OP_ALPHA = 1;          // value = alpha (0..255)
    private static final int OP_MULT_ALPHA = 2;     // value = alpha factor
    private static final int OP_BLEND = 3;          // value = blend factor (0..1), blended with key2
    private static final int OP_BLEND_OVER = 4;     // Theme.blendOver over key2's color
    private static final int OP_ADAPTIVE_RIPPLE = 5; // Theme.AdaptiveRipple.calcRippleColor(key)

    /**
     * Immutable description of one color rule. Nothing is resolved here: the bind methods unpack
     * the four fields and pass them to resolve(), both at bind time and on every later update, so
     * one Spec can be shared by many views and always follows the current theme.
     */
    public static final class Spec {
        final int key;
        /**
         * -1 means there is no second key; addKeys skips negative key2 values when collecting
         * keys.
         */
        final int key2;
        final int op;
        final float value;

        // Specs are created only through the factory methods below.
        private Spec(int key, int key2, int op, float value) {
            this.key = key;
            this.key2 = key2;
            this.op = op;
            this.value = value;
        }
    }

    /** The color at {@code key}, unchanged. */
    public static Spec of(int key) {
        // For OP_NONE, resolve ignores key2 (-1) and value (0), and returns getColor(key) as is.
        return new Spec(key, -1, OP_NONE, 0f);
    }

    /** The color at {@code key} with its alpha replaced by {@code alpha} (0..255). */
    public static Spec alpha(int key, int alpha) {
        // The alpha is kept in the float value and cast back with (int) in resolve. For example,
        // alpha(key, 64) on a key whose color is 0xFF112233 resolves to 0x40112233.
        return new Spec(key, -1, OP_ALPHA, alpha);
    }

    /** The color at {@code key} with its alpha multiplied by {@code factor}. */
    public static Spec multAlpha(int key, float factor) {
        return new Spec(key, -1, OP_MULT_ALPHA, factor);
    }

    /** The color at {@code key} blended {@code factor} (0..1) toward {@code key2} ({@code factor = 0} is {@code key}, 1 is {@code key2}). */
    public static Spec blend(int key, int key2, float factor) {
        // resolve passes factor straight to ColorUtils.blendARGB, which mixes each channel
        // linearly. blend(a, b, 0.25f) therefore gives three quarters of a's channel plus one
        // quarter of b's.
        return new Spec(key, key2, OP_BLEND, factor);
    }

    /** The color at {@code key} blended over the color at {@code holeKey} with {@link Theme#blendOver}. */
    public static Spec blendOver(int key, int holeKey) {
        // holeKey is stored as key2, so addKeys reports both keys, and resolve passes the hole
        // color as the second argument of Theme.blendOver.
        return new Spec(key, holeKey, OP_BLEND_OVER, 0f);
    }

    /** The selector color derived from the color at {@code key} ({@link Theme.AdaptiveRipple#calcRippleColor}), recomputed on every update. */
    public static Spec adaptiveRipple(int key) {
        return new Spec(key, -1, OP_ADAPTIVE_RIPPLE, 0f);
    }

    /** Binds {@code textView}'s text color: paints it now and keeps it painted as the theme changes. */
    public static void textColor(TextView textView, Spec spec, Theme.ResourcesProvider provider) {
        // bindText paints first and then records the binding in the TEXT slot. A later text
        // binding on the same view reuses that slot and replaces its rule.
        bindText(textView, spec.key, spec.key2, spec.op, spec.value, provider);
    }

    /** Binds {@code textView}'s hint color. */
    public static void hintTextColor(TextView textView, Spec spec, Theme.ResourcesProvider provider) {
        // HINT, LINK and HIGHLIGHT share bindTextView, which paints through the setter for that
        // slot and then records the binding the same way.
        bindTextView(textView, HINT, spec.key, spec.key2, spec.op, spec.value, provider);
    }

    /** Binds {@code textView}'s link-text color. */
    public static void linkTextColor(TextView textView, Spec spec, Theme.ResourcesProvider provider) {
        bindTextView(textView, LINK, spec.key, spec.key2, spec.op, spec.value, provider);
    }

    /** Binds {@code textView}'s highlight color. */
    public static void highlightColor(TextView textView, Spec spec, Theme.ResourcesProvider provider) {
        bindTextView(textView, HIGHLIGHT, spec.key, spec.key2, spec.op, spec.value, provider);
    }

    /** Binds {@code view}'s background color. */
    public static void backgroundColor(View view, Spec spec, Theme.ResourcesProvider provider) {
        // The color is painted with View.setBackgroundColor. On updates, apply() reads the
        // background back as a ColorDrawable, or through the ActionBar paths, and repaints only
        // while it still shows the last painted or the new color.
        bindBackground(view, spec.key, spec.key2, spec.op, spec.value, provider);
    }

    /** Binds {@code imageView}'s color filter. */
    public static void colorFilter(ImageView imageView, Spec spec, Theme.ResourcesProvider provider, PorterDuff.Mode mode) {
        // The filter object itself is remembered as appliedObject. Updates repaint only while the
        // ImageView still returns that exact object from getColorFilter; any other filter set
        // later stops the binding.
        bindColorFilter(imageView, spec.key, spec.key2, spec.op, spec.value, provider, mode);
    }

    /**
     * Sets a color filter on {@code drawable} and, if {@code installer} is non-null, keeps it updated
     * on that view's updates.
     */
    public static void drawableColorFilter(View installer, Drawable drawable, Spec spec, Theme.ResourcesProvider provider, PorterDuff.Mode mode) {
        // With a null installer the filter is set once and nothing is recorded, so later theme
        // changes do not reach the drawable.
        bindDrawable(installer, drawable, spec.key, spec.key2, spec.op, spec.value, provider, mode);
    }

    /** Sets {@code drawable} as background and binds its content color. */
    public static void fillBackground(View view, Drawable drawable, Spec spec, Theme.ResourcesProvider provider) {
        // The drawable is not recolored here. bindBackground records the drawable's own content
        // color as applied, so the next update sees current equal to applied and paints the spec's
        // color. The null ripple spec also drops any earlier ripple binding on this view.
        view.setBackground(drawable);
        bindBackground(view, drawable, spec, null, provider);
    }

    /** Sets {@code drawable} as background and binds its content color and, for a ripple, its ripple color. */
    public static void selectorBackground(View view, Drawable drawable, Spec spec, Spec rippleSpec, Theme.ResourcesProvider provider) {
        // As in fillBackground, the content waits for the next update. The ripple binding stores
        // its resolved color as applied without calling setColor, so the ripple keeps its own
        // color until that resolved color changes.
        view.setBackground(drawable);
        bindBackground(view, drawable, spec, rippleSpec, provider);
    }

    /**
     * Dropping the tag removes slots, drawable filters, numbered slots and the background binding
     * together. Colors already painted stay as they are, and later walks skip this view's
     * bindings.
     */
    public static void clear(View view) {
        if (view != null) {
            view.setTag(R.id.theme_bind, null);
        }
    }

    /**
     * Built-in slots go through bindSlot. It records the entry in Bindings.custom and paints it at
     * once through setSlot.
     */
    public static void actionBarTitleColor(ActionBar actionBar, int key, Theme.ResourcesProvider provider) {
        bindSlot(actionBar, SLOT_AB_TITLE, key, -1, OP_NONE, 0f, provider);
    }

    public static void actionBarSubtitleColor(ActionBar actionBar, int key, Theme.ResourcesProvider provider) {
        bindSlot(actionBar, SLOT_AB_SUBTITLE, key, -1, OP_NONE, 0f, provider);
    }

    /**
     * Action-mode and normal item colors are separate entries, so both can be bound on one
     * ActionBar and updated independently.
     */
    public static void actionBarItemsColor(ActionBar actionBar, int key, Theme.ResourcesProvider provider, boolean actionMode) {
        bindSlot(actionBar, actionMode ? SLOT_AB_ITEMS_AM : SLOT_AB_ITEMS, key, -1, OP_NONE, 0f, provider);
    }

    public static void actionBarItemsBackgroundColor(ActionBar actionBar, int key, Theme.ResourcesProvider provider, boolean actionMode) {
        bindSlot(actionBar, actionMode ? SLOT_AB_SELECTOR_AM : SLOT_AB_SELECTOR, key, -1, OP_NONE, 0f, provider);
    }

    /** Binds a {@link RadioButton}'s idle and checked colors. */
    public static void radioColors(RadioButton radio, int idleKey, int checkedKey, Theme.ResourcesProvider provider) {
        // Both colors are set together first. Each bindSlot call then paints its own half again,
        // through setBackgroundColor or setCheckedColor, and records it.
        radio.setColor(Theme.getColor(idleKey, provider), Theme.getColor(checkedKey, provider));
        bindSlot(radio, SLOT_RADIO, idleKey, -1, OP_NONE, 0f, provider);
        bindSlot(radio, SLOT_RADIO_CHECKED, checkedKey, -1, OP_NONE, 0f, provider);
    }

    /**
     * Binds an {@link EditTextBoldCursor}'s three line colors ({@code setLineColors} semantics:
     * {@code lineKey} idle, {@code activeKey} focused, {@code errorKey} error).
     */
    public static void lineColors(EditTextBoldCursor cursor, int lineKey, int activeKey, int errorKey, Theme.ResourcesProvider provider) {
        cursor.setLineColors(Theme.getColor(lineKey, provider), Theme.getColor(activeKey, provider), Theme.getColor(errorKey, provider));
        // slotBinding neither paints nor sets applied; the setLineColors call above has already
        // painted. applied is read back from the cursor's getters rather than taken from the
        // resolved colors, so the next update compares against exactly what the cursor reports.
        slotBinding(cursor, SLOT_LINE, lineKey, -1, OP_NONE, 0f, provider).applied = cursor.getLineColor();
        slotBinding(cursor, SLOT_LINE_ACTIVE, activeKey, -1, OP_NONE, 0f, provider).applied = cursor.getActiveLineColor();
        slotBinding(cursor, SLOT_LINE_ERROR, errorKey, -1, OP_NONE, 0f, provider).applied = cursor.getErrorLineColor();
    }

    public static void editHintColor(EditTextBoldCursor cursor, int key, Theme.ResourcesProvider provider) {
        bindSlot(cursor, SLOT_EDIT_HINT, key, -1, OP_NONE, 0f, provider);
    }

    public static void editHeaderHintColor(EditTextBoldCursor cursor, int key, Theme.ResourcesProvider provider) {
        bindSlot(cursor, SLOT_EDIT_HEADER_HINT, key, -1, OP_NONE, 0f, provider);
    }

    public static void editHandlesColor(EditTextBoldCursor cursor, int key, Theme.ResourcesProvider provider) {
        bindSlot(cursor, SLOT_EDIT_HANDLES, key, -1, OP_NONE, 0f, provider);
    }

    public static void cursorColor(EditTextBoldCursor cursor, int key, Theme.ResourcesProvider provider) {
        bindSlot(cursor, SLOT_CURSOR, key, -1, OP_NONE, 0f, provider);
    }

    public static void listSelectorColor(RecyclerListView list, int key, Theme.ResourcesProvider provider) {
        bindSlot(list, SLOT_LIST_SELECTOR, key, -1, OP_NONE, 0f, provider);
    }

    public static void listGlowColor(RecyclerView list, int key, Theme.ResourcesProvider provider) {
        bindSlot(list, SLOT_LIST_GLOW, key, -1, OP_NONE, 0f, provider);
    }

    // Key-taking variants.

    public static void textColor(TextView view, int key, Theme.ResourcesProvider provider) {
        // Each key-only overload behaves like passing Spec.of(key), but without allocating a Spec.
        bindText(view, key, -1, OP_NONE, 0f, provider);
    }
    public static void backgroundColor(View view, int key, Theme.ResourcesProvider provider) {
        bindBackground(view, key, -1, OP_NONE, 0f, provider);
    }
    public static void colorFilter(ImageView view, int key, Theme.ResourcesProvider provider, PorterDuff.Mode mode) {
        bindColorFilter(view, key, -1, OP_NONE, 0f, provider, mode);
    }
    public static void hintTextColor(TextView view, int key, Theme.ResourcesProvider provider) {
        bindTextView(view, HINT, key, -1, OP_NONE, 0f, provider);
    }
    public static void linkTextColor(TextView view, int key, Theme.ResourcesProvider provider) {
        bindTextView(view, LINK, key, -1, OP_NONE, 0f, provider);
    }
    public static void highlightColor(TextView view, int key, Theme.ResourcesProvider provider) {
        bindTextView(view, HIGHLIGHT, key, -1, OP_NONE, 0f, provider);
    }
    public static void drawableColorFilter(View installer, Drawable drawable, int key, Theme.ResourcesProvider provider, PorterDuff.Mode mode) {
        bindDrawable(installer, drawable, key, -1, OP_NONE, 0f, provider, mode);
    }

    /**
     * These pass a null provider. Binding.set stores that as no provider at all, so these bindings
     * resolve against the active theme on every update and are never treated as gone.
     */
    public static void textColor(TextView view, int key) { textColor(view, key, null); }
    public static void backgroundColor(View view, int key) { backgroundColor(view, key, null); }
    public static void colorFilter(ImageView view, int key, PorterDuff.Mode mode) { colorFilter(view, key, null, mode); }
    public static void hintTextColor(TextView view, int key) { hintTextColor(view, key, null); }
    public static void linkTextColor(TextView view, int key) { linkTextColor(view, key, null); }
    public static void highlightColor(TextView view, int key) { highlightColor(view, key, null); }
    public static void drawableColorFilter(View installer, Drawable drawable, int key, PorterDuff.Mode mode) {
        drawableColorFilter(installer, drawable, key, null, mode);
    }
    /**
     * bindText chooses the setter by runtime type. On updates, apply() compares SimpleTextView and
     * AnimatedTextView colors by RGB only.
     */
    public static void textColor(SimpleTextView view, int key) { textColor(view, key, null); }
    public static void textColor(SimpleTextView view, int key, Theme.ResourcesProvider provider) {
        bindText(view, key, -1, OP_NONE, 0f, provider);
    }

    public static void textColor(AnimatedTextView view, int key) { textColor(view, key, null); }
    public static void textColor(AnimatedTextView view, int key, Theme.ResourcesProvider provider) {
        bindText(view, key, -1, OP_NONE, 0f, provider);
    }

    // Spec-taking variants without a provider.

    public static void textColor(TextView view, Spec spec) { textColor(view, spec, null); }
    public static void backgroundColor(View view, Spec spec) { backgroundColor(view, spec, null); }
    public static void colorFilter(ImageView view, Spec spec, PorterDuff.Mode mode) { colorFilter(view, spec, null, mode); }
    public static void hintTextColor(TextView view, Spec spec) { hintTextColor(view, spec, null); }
    public static void linkTextColor(TextView view, Spec spec) { linkTextColor(view, spec, null); }
    public static void highlightColor(TextView view, Spec spec) { highlightColor(view, spec, null); }
    public static void drawableColorFilter(View installer, Drawable drawable, Spec spec, PorterDuff.Mode mode) {
        drawableColorFilter(installer, drawable, spec, null, mode);
    }
    public static void fillBackground(View view, Drawable drawable, Spec spec) { fillBackground(view, drawable, spec, null); }
    public static void selectorBackground(View view, Drawable drawable, Spec spec, Spec rippleSpec) {
        selectorBackground(view, drawable, spec, rippleSpec, null);
    }
    /**
     * Same as the TextView Spec overload. The shared TEXT slot means a view holds a single text
     * binding whatever its type.
     */
    public static void textColor(SimpleTextView view, Spec spec) { textColor(view, spec, null); }
    public static void textColor(SimpleTextView view, Spec spec, Theme.ResourcesProvider provider) {
        bindText(view, spec.key, spec.key2, spec.op, spec.value, provider);
    }

    public static void textColor(AnimatedTextView view, Spec spec) { textColor(view, spec, null); }
    public static void textColor(AnimatedTextView view, Spec spec, Theme.ResourcesProvider provider) {
        bindText(view, spec.key, spec.key2, spec.op, spec.value, provider);
    }

    // Sets the themed drawable for the keys as background; on updates it is tinted with colorKey's color.
    public static void themedBackground(View view, Context context, int backgroundKey, int colorKey, Theme.ResourcesProvider provider) {
        // The drawable comes from the theme for both keys. It is set as the background even when
        // null, which clears any earlier background.
        Drawable drawable = Theme.getThemedDrawableByKey(context, backgroundKey, colorKey, provider);
        view.setBackground(drawable);
        // With no drawable nothing is bound, so an earlier SLOT_THEMED_BACKGROUND entry on this
        // view stays in the list.
        if (drawable == null) return;
        // The drawable is held weakly, and the key's current color becomes applied without any
        // painting. getSlot reports that applied color only while this same drawable is still the
        // background, so replacing the background stops further tinting.
        Binding b = slotBinding(view, SLOT_THEMED_BACKGROUND, colorKey, -1, OP_NONE, 0f, provider);
        b.drawable = new WeakReference<>(drawable);
        b.applied = Theme.getColor(colorKey, provider);
    }

    public static void actionBarTitleColor(ActionBar actionBar, int key) { actionBarTitleColor(actionBar, key, null); }
    public static void actionBarSubtitleColor(ActionBar actionBar, int key) { actionBarSubtitleColor(actionBar, key, null); }
    public static void actionBarItemsColor(ActionBar actionBar, int key, boolean actionMode) { actionBarItemsColor(actionBar, key, null, actionMode); }
    public static void actionBarItemsBackgroundColor(ActionBar actionBar, int key, boolean actionMode) { actionBarItemsBackgroundColor(actionBar, key, null, actionMode); }
    public static void cursorColor(EditTextBoldCursor cursor, int key) { cursorColor(cursor, key, null); }
    public static void editHintColor(EditTextBoldCursor cursor, int key) { editHintColor(cursor, key, null); }
    public static void editHeaderHintColor(EditTextBoldCursor cursor, int key) { editHeaderHintColor(cursor, key, null); }
    public static void editHandlesColor(EditTextBoldCursor cursor, int key) { editHandlesColor(cursor, key, null); }
    public static void listSelectorColor(RecyclerListView list, int key) { listSelectorColor(list, key, null); }
    public static void listGlowColor(RecyclerView list, int key) { listGlowColor(list, key, null); }
    public static void radioColors(RadioButton radio, int idleKey, int checkedKey) { radioColors(radio, idleKey, checkedKey, null); }
    public static void lineColors(EditTextBoldCursor cursor, int lineKey, int activeKey, int errorKey) { lineColors(cursor, lineKey, activeKey, errorKey, null); }
    public static void themedBackground(View view, Context context, int backgroundKey, int colorKey) {
        themedBackground(view, context, backgroundKey, colorKey, null);
    }

    // === Rebinding ===

    /**
     * Re-applies the view's bindings, skipping any whose value was changed elsewhere since it was
     * last painted.
     */
    public static void update(View view) {
        // A view without a Bindings tag returns at once. Otherwise four kinds are handled in a
        // fixed order: the six plain slots, drawable filters, the bound background, then the
        // numbered slots.
        Bindings slots = bindings(view, false);
        if (slots != null) {
            for (int slot = 0; slot < SLOTS; ++slot) {
                Binding binding = slots.slots[slot];
                if (binding != null) {
                    apply(view, slot, binding);
                }
            }
            // One invalidate after the loop covers every drawable whose filter changed;
            // applyDrawable returns false for skipped or unchanged ones.
            if (slots.drawables != null) {
                boolean drawableChanged = false;
                for (int i = 0; i < slots.drawables.size(); ++i) {
                    drawableChanged |= applyDrawable(slots.drawables.get(i));
                }
                if (drawableChanged) {
                    view.invalidate();
                }
            }
            applyBackground(view, slots);
            if (slots.custom != null) {
                for (int i = 0; i < slots.custom.size(); ++i) {
                    Binding binding = slots.custom.get(i);
                    // A binding whose weakly held provider was released stays in the list but is
                    // skipped, and its applied value is left as it was.
                    if (binding.providerGone()) {
                        continue;
                    }
                    int target = binding.resolve();
                    // current is read through getSlot for built-in slots, else through the
                    // view-typed getter, else through the plain getter. With no reader,
                    // ~binding.applied is used. It always differs from applied, so such a binding
                    // counts as changed elsewhere and is skipped, unless the new target happens to
                    // equal that complement.
                    int current = binding.builtin ? getSlot(view, binding) : binding.viewGetter != null ? binding.viewGetter.get(view) : binding.getter != null ? binding.getter.get() : ~binding.applied;
                    // Example: applied is 0xFF000000 and the target is 0xFFFFFFFF. A reader
                    // returning 0xFF000000 leads to a repaint, and one returning 0xFFFFFFFF just
                    // records the target. Any third color skips the binding and keeps applied at
                    // 0xFF000000, so a later update still takes over if the view goes back to that
                    // color.
                    if (current != binding.applied && current != target) {
                        continue;
                    }
                    if (current != target) {
                        if (binding.builtin) {
                            setSlot(view, binding, target);
                        } else if (binding.viewSetter != null) {
                            binding.viewSetter.set(view, target);
                        } else if (binding.setter != null) {
                            binding.setter.set(target);
                        }
                    }
                    // applied is updated even when no setter ran because the view already showed
                    // the target.
                    binding.applied = target;
                }
            }
        }
    }

    /**
     * Walker.walk uses the mode to choose between repainting each view and only collecting its
     * keys; the traversal itself is the same for both.
     */
    private static final int VISIT_UPDATE = 0;
    private static final int VISIT_KEYS = 1;

    // One reusable traversal walker. busy guards reuse during a walk: a walk started while another
    // is running (for example from a Colorable.updateColors) gets its own instance.

    private static final class Walker implements Consumer<View> {
        /**
         * Identity set of views visited in this walk. A view reached twice, such as the extra view
         * of updateAll when it is also under a root, is handled only once.
         */
        final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        /**
         * withPool is passed unchanged to RecyclerView.forEveryChild for every RecyclerView met
         * during the walk.
         */
        boolean busy, withPool;
        int mode;
        /**
         * Used only in VISIT_KEYS mode; it is the caller's set, filled in place.
         */
        HashSet<Integer> keys;

        /**
         * Must be paired with end(); obtainWalker calls it, and every caller runs end() in a
         * finally block so busy cannot stay set after an exception.
         */
        void begin(boolean withPool, int mode, HashSet<Integer> keys) {
            busy = true;
            this.withPool = withPool;
            this.mode = mode;
            this.keys = keys;
            seen.clear();
        }

        /**
         * Clearing the map and the key set drops references to views and to the caller's set.
         * Resetting busy lets obtainWalker hand out sharedWalker again.
         */
        void end() {
            seen.clear();
            keys = null;
            busy = false;
        }

        /**
         * Views are visited before their children. A RecyclerView hands its children to accept()
         * through forEveryChild instead of being iterated as a plain ViewGroup.
         */
        void walk(View view) {
            if (view == null) return;
            // put returns the previous value, non-null when the view was already seen. That skips
            // the view and also stops a second descent into its subtree.
            if (seen.put(view, Boolean.TRUE) != null) return;
            if (mode == VISIT_UPDATE) {
                visitUpdate(view);
            } else {
                addKeys(view, keys);
            }
            if (view instanceof RecyclerView) {
                ((RecyclerView) view).forEveryChild(withPool, this);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    walk(group.getChildAt(i));
                }
            }
        }

        /**
         * Lets the walker serve as the Consumer given to forEveryChild, so RecyclerView children
         * pass through the same seen check and recursion.
         */
        @Override
        public void accept(View view) {
            walk(view);
        }
    }

    /**
     * Reused across walks so that a new map is not allocated each time; obtainWalker falls back to
     * a fresh Walker while this one is busy.
     */
    private static final Walker sharedWalker = new Walker();

    /**
     * Example: updateAll takes sharedWalker, and a Colorable.updateColors inside that walk calls
     * updateTree. updateTree finds busy set and gets a new Walker, so the outer walk's seen map,
     * mode and keys are left intact. The inner walker is dropped after its end().
     */
    private static Walker obtainWalker(boolean withPool, int mode, HashSet<Integer> keys) {
        Walker w = sharedWalker;
        if (w.busy) w = new Walker();
        w.begin(withPool, mode, keys);
        return w;
    }

    // Incremented on every updateAll walk.
    private static int generation = 1;
    /**
     * Starts at -1 so the first updateAllForFrame call cannot match a previous frame.
     */
    private static long lastFrameTime = -1;
    /**
     * Compared together with lastFrameTime; both are written only when a frame actually walks.
     */
    private static float lastFrameProgress;

    /** Incremented on every {@link #updateAll(boolean, View)}. */
    public static int generation() {
        return generation;
    }

    /**
     * The walk passes withPool true to forEveryChild. The result holds each binding's key and
     * non-negative key2, plus whatever Colorable views, backgrounds and foregrounds add through
     * addColorKeys.
     */
    public static HashSet<Integer> collectColorKeys() {
        HashSet<Integer> keys = new HashSet<>();
        Walker w = obtainWalker(true, VISIT_KEYS, keys);
        try {
            List<View> views = roots();
            for (int i = 0; i < views.size(); ++i) {
                w.walk(views.get(i));
            }
        } finally {
            w.end();
        }
        return keys;
    }

    /**
     * Adds into the caller's set, so several trees can be gathered into one set; existing entries
     * are kept.
     */
    public static void collectColorKeys(View view, HashSet<Integer> keys) {
        Walker w = obtainWalker(true, VISIT_KEYS, keys);
        try {
            w.walk(view);
        } finally {
            w.end();
        }
    }

    /**
     * Same as updateAll(true, null): all global roots, walked with withPool true and no extra
     * view.
     */
    public static void updateAll() {
        updateAll(true, null);
    }

    /**
     * Walks every global view and {@code extra} and re-applies their bound colors;
     * {@code withPool} is passed on to {@code RecyclerView.forEveryChild}.
     */
    public static void updateAll(boolean withPool, View extra) {
        // The counter is raised before the walk starts, so code running during the walk already
        // reads the new generation.
        ++generation;
        Walker w = obtainWalker(withPool, VISIT_UPDATE, null);
        try {
            List<View> views = roots();
            for (int i = 0; i < views.size(); ++i) {
                w.walk(views.get(i));
            }
            // walk ignores null, so extra is optional, and the seen map skips it if it was already
            // reached under a root.
            w.walk(extra);
        } finally {
            w.end();
        }
    }

    /**
     * Re-walks all views for an animation frame. A repeated frame with the same time and progress
     * below 1 is skipped, except that a detached {@code root} is still updated.
     */
    public static void updateAllForFrame(float progress, View root) {
        // Time comes from the animation clock, so calls made while handling the same animation
        // frame read the same value.
        long now = AnimationUtils.currentAnimationTimeMillis();
        // Example: two calls in one frame, both with progress 0.4, make the second return early. A
        // call with progress 1 is never skipped, and only that call walks with withPool true;
        // earlier frames pass false.
        if (progress < 1f && now == lastFrameTime && progress == lastFrameProgress) {
            // A root with no window token is not attached to a window. A skipped frame still
            // updates such a root directly, without pooled children.
            if (root != null && root.getWindowToken() == null) {
                updateTree(root, false);
            }
            return;
        }
        // Recorded only when a walk actually runs, so the next call compares against the last
        // frame that was drawn.
        lastFrameTime = now;
        lastFrameProgress = progress;
        updateAll(progress >= 1f, root);
    }

    /** Walks one view tree and re-applies its bound colors. */
    public static void updateTree(View root, boolean includePooledViews) {
        Walker w = obtainWalker(includePooledViews, VISIT_UPDATE, null);
        try {
            w.walk(root);
        } finally {
            w.end();
        }
    }

    // The global views, or an empty list when there are none.
    private static List<View> roots() {
        // allGlobalViews may return null; an empty list lets callers loop without a null check.
        List<View> roots = AndroidUtilities.allGlobalViews();
        return roots != null ? roots : new ArrayList<>();
    }

    private static void visitUpdate(View view) {
        // Colorable.updateColors runs before the bindings. If it sets a color itself, the binding
        // then sees either the target, and only records it, or a foreign color, and leaves it
        // alone.
        if (view instanceof Theme.Colorable) {
            try {
                ((Theme.Colorable) view).updateColors();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        // Each step catches and logs its own exception, so one failing view or drawable neither
        // stops the walk nor skips the remaining steps for this view.
        try {
            update(view);
        } catch (Exception e) {
            FileLog.e(e);
        }
        // Colorable backgrounds and foregrounds repaint themselves and are invalidated; other
        // drawables are handled only through recorded bindings.
        Drawable background = view.getBackground();
        if (background instanceof Theme.Colorable) {
            try {
                ((Theme.Colorable) background).updateColors();
            } catch (Exception e) {
                FileLog.e(e);
            }
            background.invalidateSelf();
        }
        Drawable foreground = view.getForeground();
        if (foreground instanceof Theme.Colorable) {
            try {
                ((Theme.Colorable) foreground).updateColors();
            } catch (Exception e) {
                FileLog.e(e);
            }
            foreground.invalidateSelf();
        }
        // The view is always invalidated, even when nothing it holds changed color.
        view.invalidate();
    }

    /**
     * Mirrors update's four kinds of bindings. Bindings whose weak provider is gone are still
     * counted, since only keys are read here.
     */
    private static void addKeys(View view, HashSet<Integer> keys) {
        if (view instanceof Theme.Colorable) {
            ((Theme.Colorable) view).addColorKeys(keys);
        }
        Drawable background = view.getBackground();
        if (background instanceof Theme.Colorable) {
            ((Theme.Colorable) background).addColorKeys(keys);
        }
        Drawable foreground = view.getForeground();
        if (foreground instanceof Theme.Colorable) {
            ((Theme.Colorable) foreground).addColorKeys(keys);
        }
        Bindings bindings = bindings(view, false);
        if (bindings != null) {
            for (int slot = 0; slot < SLOTS; ++slot) {
                Binding binding = bindings.slots[slot];
                if (binding != null) {
                    addKeys(binding, keys);
                }
            }
            if (bindings.drawables != null) {
                for (int i = 0; i < bindings.drawables.size(); ++i) {
                    addKeys(bindings.drawables.get(i), keys);
                }
            }
            if (bindings.custom != null) {
                for (int i = 0; i < bindings.custom.size(); ++i) {
                    addKeys(bindings.custom.get(i), keys);
                }
            }
            if (bindings.backgroundContent != null) {
                addKeys(bindings.backgroundContent, keys);
            }
            if (bindings.backgroundRipple != null) {
                addKeys(bindings.backgroundRipple, keys);
            }
        }
    }

    /**
     * A negative key2 means there is no second key and is not added.
     */
    private static void addKeys(Binding binding, HashSet<Integer> keys) {
        keys.add(binding.key);
        if (binding.key2 >= 0) {
            keys.add(binding.key2);
        }
    }

    // === Internals ===

    private static final class Binding {
        /**
         * key2 defaults to -1. applied is the color last painted or recorded, and every "changed
         * elsewhere" check compares against it.
         */
        int key, key2 = -1, op, applied;
        float value;
        /**
         * The filter object last set, for COLOR_FILTER slots and drawable bindings, compared by
         * identity with what the view or drawable reports.
         */
        Object appliedObject;
        /**
         * Weak, so a binding does not keep a drawable alive; used by drawable bindings and by
         * SLOT_THEMED_BACKGROUND.
         */
        WeakReference<Drawable> drawable;
        /**
         * Set when the drawable did not return the filter just given to it; applyDrawable and
         * bindDrawable then skip the identity check for it.
         */
        boolean untracked;
        // A lambda provider is held strongly, any other weakly so the binding does not keep it
        // alive. Both null means "resolve against the active Theme".
        WeakReference<Theme.ResourcesProvider> providerRef;
        Theme.ResourcesProvider providerStrong;
        /**
         * true for setSlot/getSlot entries, false for callback entries; slot is the code matched
         * in Bindings.custom.
         */
        boolean builtin;
        int slot;
        /**
         * Kept so that a filter rebuilt on update uses the same PorterDuff mode as the first one.
         */
        PorterDuff.Mode mode;
        ColorGetter getter;
        ColorSetter setter;
        ViewColorGetter<View> viewGetter;
        ViewColorSetter<View> viewSetter;

        /** True when a weakly held provider has been released; the binding is then no longer applied. */
        boolean providerGone() {
            // Only a weakly held provider can be gone. A null provider (active theme) or a
            // strongly held one never is.
            return providerRef != null && providerRef.get() == null;
        }

        /**
         * The provider is fetched on each call, so the binding follows whatever colors the
         * provider gives now rather than a value captured at bind time.
         */
        int resolve() {
            int key = this.key, key2 = this.key2, op = this.op;
            float value = this.value;
            Theme.ResourcesProvider provider = providerStrong != null ? providerStrong : providerRef != null ? providerRef.get() : null;
            return ThemeBind.resolve(key, key2, op, value, provider);
        }

        /**
         * Only the rule and provider are replaced; applied, appliedObject, drawable, mode and
         * callbacks are left for callers to set after this.
         */
        void set(int key, int key2, int op, float value, Theme.ResourcesProvider provider) {
            this.key = key;
            this.key2 = key2;
            this.op = op;
            this.value = value;
            if (provider == null) {
                providerStrong = null;
                providerRef = null;
            } else if (isLambda(provider)) {
                providerStrong = provider;
                providerRef = null;
            } else {
                providerStrong = null;
                providerRef = new WeakReference<>(provider);
            }
        }
    }

    /**
     * Used by bindCustom when the color is not read or written through the view itself; update
     * calls it with no arguments.
     */
    public interface ColorGetter {
        int get();
    }

    public interface ColorSetter {
        void set(int color);
    }

    /** Reads the color the view currently shows for a slot. */
    public interface ViewColorGetter<V extends View> {
        int get(V view);
    }

    /** Applies a resolved color to the view. */
    public interface ViewColorSetter<V extends View> {
        void set(V view, int color);
    }

    // === Slot dispatch (the native-slot apply/read pair) ===

    private static void setSlot(View view, Binding binding, int color) {
        // Each case checks the view type, so a code used on the wrong kind of view does nothing;
        // getSlot returns ~applied for the same cases.
        switch (binding.slot) {
            case SLOT_AB_TITLE:
                if (view instanceof ActionBar) ((ActionBar) view).setTitleColor(color);
                break;
            case SLOT_AB_SUBTITLE:
                if (view instanceof ActionBar) ((ActionBar) view).setSubtitleColor(color);
                break;
            case SLOT_AB_ITEMS:
            case SLOT_AB_ITEMS_AM:
                if (view instanceof ActionBar) ((ActionBar) view).setItemsColor(color, binding.slot == SLOT_AB_ITEMS_AM);
                break;
            case SLOT_AB_SELECTOR:
            case SLOT_AB_SELECTOR_AM:
                if (view instanceof ActionBar) ((ActionBar) view).setItemsBackgroundColor(color, binding.slot == SLOT_AB_SELECTOR_AM);
                break;
            case SLOT_THEMED_BACKGROUND: {
                Drawable drawable = binding.drawable != null ? binding.drawable.get() : null;
                // The drawable's colors are multiplied by the tint, and nothing is done when the
                // color equals the one last recorded.
                if (drawable != null && color != binding.applied) {
                    drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                    view.invalidate();
                }
                break;
            }
            case SLOT_RADIO:
                if (view instanceof RadioButton) ((RadioButton) view).setBackgroundColor(color);
                break;
            case SLOT_RADIO_CHECKED:
                if (view instanceof RadioButton) ((RadioButton) view).setCheckedColor(color);
                break;
            case SLOT_LIST_SELECTOR:
                if (view instanceof RecyclerListView) ((RecyclerListView) view).setSelectorDrawableColor(color);
                break;
            case SLOT_LIST_GLOW:
                if (view instanceof RecyclerView) ((RecyclerView) view).setGlowColor(color);
                break;
            case SLOT_LINE:
            case SLOT_LINE_ACTIVE:
            case SLOT_LINE_ERROR:
            case SLOT_EDIT_HINT:
            case SLOT_EDIT_HEADER_HINT:
            case SLOT_EDIT_HANDLES:
            case SLOT_CURSOR:
                if (view instanceof EditTextBoldCursor) {
                    EditTextBoldCursor cursor = (EditTextBoldCursor) view;
                    switch (binding.slot) {
                        case SLOT_LINE: cursor.setLineColor(color); break;
                        case SLOT_LINE_ACTIVE: cursor.setActiveLineColor(color); break;
                        case SLOT_LINE_ERROR: cursor.setErrorLineColor(color); break;
                        case SLOT_EDIT_HINT: cursor.setHintColor(color); break;
                        case SLOT_EDIT_HEADER_HINT: cursor.setHeaderHintColor(color); break;
                        case SLOT_EDIT_HANDLES: cursor.setHandlesColor(color); break;
                        default: cursor.setCursorColor(color); break;
                    }
                }
                break;
        }
    }

    /**
     * Returns the color the view now shows for a built-in slot. ~binding.applied means it cannot
     * be told; it always differs from applied, so update skips the binding unless the target
     * equals that value.
     */
    private static int getSlot(View view, Binding binding) {
        switch (binding.slot) {
            case SLOT_AB_TITLE:
                return view instanceof ActionBar ? ((ActionBar) view).getTitleColorToSet() : ~binding.applied;
            case SLOT_AB_SUBTITLE:
                return view instanceof ActionBar ? ((ActionBar) view).getSubtitleColorInternal() : ~binding.applied;
            case SLOT_AB_ITEMS:
                return view instanceof ActionBar ? ((ActionBar) view).itemsColor : ~binding.applied;
            case SLOT_AB_ITEMS_AM:
                return view instanceof ActionBar ? ((ActionBar) view).itemsActionModeColor : ~binding.applied;
            case SLOT_AB_SELECTOR:
                return view instanceof ActionBar ? ((ActionBar) view).itemsBackgroundColor : ~binding.applied;
            case SLOT_AB_SELECTOR_AM:
                return view instanceof ActionBar ? ((ActionBar) view).itemsActionModeBackgroundColor : ~binding.applied;
            case SLOT_THEMED_BACKGROUND:
                Drawable boundDrawable = binding.drawable != null ? binding.drawable.get() : null;
                // No color can be read back from a tinted drawable, so the recorded applied value
                // is reported while this drawable is still the background, and ~applied once it
                // was replaced or collected.
                return boundDrawable != null && view.getBackground() == boundDrawable ? binding.applied : ~binding.applied;
            case SLOT_RADIO:
                return view instanceof RadioButton ? ((RadioButton) view).getColor() : ~binding.applied;
            case SLOT_RADIO_CHECKED:
                return view instanceof RadioButton ? ((RadioButton) view).getCheckedColor() : ~binding.applied;
            case SLOT_LIST_SELECTOR:
                return view instanceof RecyclerListView ? ((RecyclerListView) view).getSelectorDrawableColor() : ~binding.applied;
            case SLOT_LIST_GLOW:
                return view instanceof RecyclerView ? ((RecyclerView) view).getGlowColor() : ~binding.applied;
            case SLOT_LINE:
            case SLOT_LINE_ACTIVE:
            case SLOT_LINE_ERROR:
            case SLOT_EDIT_HINT:
            case SLOT_EDIT_HEADER_HINT:
            case SLOT_EDIT_HANDLES:
            case SLOT_CURSOR:
                if (view instanceof EditTextBoldCursor) {
                    EditTextBoldCursor cursor = (EditTextBoldCursor) view;
                    switch (binding.slot) {
                        case SLOT_LINE: return cursor.getLineColor();
                        case SLOT_LINE_ACTIVE: return cursor.getActiveLineColor();
                        case SLOT_LINE_ERROR: return cursor.getErrorLineColor();
                        case SLOT_EDIT_HINT: return cursor.getHintColor();
                        case SLOT_EDIT_HEADER_HINT: return cursor.getHeaderHintColor();
                        case SLOT_EDIT_HANDLES: return cursor.getHandlesColor();
                        default: return cursor.getCursorColor();
                    }
                }
                return ~binding.applied;
            default:
                return ~binding.applied;
        }
    }

    /**
     * key is always read first; key2 is looked up only for the two blend ops. Example: OP_ALPHA
     * with value 64 on 0xFF112233 returns 0x40112233. Unknown op codes fall through to the plain
     * color.
     */
    private static int resolve(int key, int key2, int op, float value, Theme.ResourcesProvider provider) {
        int color = Theme.getColor(key, provider);
        switch (op) {
            case OP_ALPHA: return ColorUtils.setAlphaComponent(color, (int) value);
            case OP_MULT_ALPHA: return Theme.multAlpha(color, value);
            case OP_BLEND: return ColorUtils.blendARGB(color, Theme.getColor(key2, provider), value);
            case OP_BLEND_OVER: return Theme.blendOver(color, Theme.getColor(key2, provider));
            case OP_ADAPTIVE_RIPPLE: return Theme.AdaptiveRipple.calcRippleColor(color);
            case OP_NONE:
            default: return color;
        }
    }

    // Re-paints one slot binding in the current colors. The view is left alone when it shows a
    // color that is neither the one this binding last painted nor the new one.
    private static void apply(View view, int slot, Binding binding) {
        // A released provider leaves the view and applied untouched, so the binding takes over
        // again only if it is rebound.
        if (binding.providerGone()) {
            return;
        }
        int target = binding.resolve();
        switch (slot) {
            case TEXT:
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    // A stateful color list shows a color that depends on view state, so it cannot
                    // be compared; the binding is skipped without updating applied.
                    if (textView.getTextColors().isStateful()) return;
                    int current = textView.getCurrentTextColor();
                    if (current != target && current != binding.applied)
                        return;
                    if (current != target) textView.setTextColor(target);
                } else if (view instanceof SimpleTextView) {
                    SimpleTextView textView = (SimpleTextView) view;
                    int current = textView.getTextColor();
                    // Compared by RGB only. Example: applied 0xFF336699 while the view shows
                    // 0x80336699 counts as unchanged, and the view is repainted with the full
                    // target value.
                    if (!sameRgb(current, target) && !sameRgb(current, binding.applied))
                        return;
                    if (current != target) textView.setTextColor(target);
                } else if (view instanceof AnimatedTextView) {
                    AnimatedTextView textView = (AnimatedTextView) view;
                    int current = textView.getTextColor();
                    if (!sameRgb(current, target) && !sameRgb(current, binding.applied))
                        return;
                    if (current != target) textView.setTextColor(target);
                } else {
                    return;
                }
                break;
            case BACKGROUND:
                int background;
                // A blurred ActionBar reports its color through getBackgroundColor, and
                // action-mode menus of such a bar through getActionModeColorFor; both are still
                // repainted with setBackgroundColor.
                if (view instanceof ActionBar && ((ActionBar) view).blurredBackground) {
                    background = ((ActionBar) view).getBackgroundColor();
                } else if (view instanceof ActionBarMenu && ((ActionBarMenu) view).parentActionBar != null && ((ActionBarMenu) view).parentActionBar.blurredBackground && ((ActionBarMenu) view).parentActionBar.isActionModeView(view)) {
                    background = ((ActionBarMenu) view).parentActionBar.getActionModeColorFor(view);
                } else {
                    // Otherwise only a ColorDrawable background gives a color to compare; any
                    // other background skips the binding.
                    Drawable drawable = view.getBackground();
                    if (!(drawable instanceof ColorDrawable))
                        return;
                    background = ((ColorDrawable) drawable).getColor();
                }
                if (background != binding.applied && background != target)
                    return;
                if (background != target) view.setBackgroundColor(target);
                break;
            case COLOR_FILTER:
                // COLOR_FILTER entries are written only by bindColorFilter, which takes an
                // ImageView.
                ImageView imageView = (ImageView) view;
                // Identity check: the binding continues only while the ImageView still holds the
                // filter object it set last; an unchanged color allocates no new filter.
                if (imageView.getColorFilter() != binding.appliedObject)
                    return;
                if (target != binding.applied) {
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(target, binding.mode);
                    imageView.setColorFilter(filter);
                    binding.appliedObject = filter;
                }
                break;
            case HINT:
                TextView hintView = (TextView) view;
                // A null or stateful hint color list is skipped, as with text colors.
                if (hintView.getHintTextColors() == null || hintView.getHintTextColors().isStateful())
                    return;
                int hintCurrent = hintView.getCurrentHintTextColor();
                if (hintCurrent != target && hintCurrent != binding.applied)
                    return;
                if (hintCurrent != target) hintView.setHintTextColor(target);
                break;
            case LINK:
                TextView linkView = (TextView) view;
                if (linkView.getLinkTextColors() == null || linkView.getLinkTextColors().isStateful())
                    return;
                // Only the default color of the link list is compared; the list was checked to be
                // non-stateful above.
                int linkCurrent = linkView.getLinkTextColors().getDefaultColor();
                if (linkCurrent != target && linkCurrent != binding.applied)
                    return;
                if (linkCurrent != target) linkView.setLinkTextColor(target);
                break;
            case HIGHLIGHT:
                TextView highlightView = (TextView) view;
                int highlightCurrent = highlightView.getHighlightColor();
                if (highlightCurrent != target && highlightCurrent != binding.applied)
                    return;
                if (highlightCurrent != target) highlightView.setHighlightColor(target);
                break;
        }
        // Reached only when every check passed; each early return above keeps the old applied.
        binding.applied = target;
    }

    /**
     * Nothing is done unless the view's background is still the very drawable object that was
     * bound.
     */
    private static void applyBackground(View view, Bindings slots) {
        if (slots.background != null && view.getBackground() == slots.background) {
            if (slots.backgroundContent != null && !slots.backgroundContent.providerGone()) {
                Binding binding = slots.backgroundContent;
                int target = binding.resolve();
                int current = contentColor(slots.background);
                // Same rule as the slots: repaint only while the content shows the last applied
                // color or already the target.
                if (current == binding.applied || current == target) {
                    if (current != target) setContentColor(slots.background, target);
                    binding.applied = target;
                }
            }
            if (slots.backgroundRipple != null && !slots.backgroundRipple.providerGone() && slots.background instanceof RippleDrawable) {
                Binding binding = slots.backgroundRipple;
                int target = binding.resolve();
                // The ripple is repainted whenever its resolved color changes; what the ripple
                // currently shows is never read.
                if (target != binding.applied) {
                    ((RippleDrawable) slots.background).setColor(ColorStateList.valueOf(target));
                    binding.applied = target;
                }
            }
        }
    }

    /**
     * Example: an InsetDrawable wrapping a RippleDrawable whose first layer is a ShapeDrawable
     * yields that shape's paint color. A ripple whose only layer is the mask yields 0, and so does
     * any other drawable type.
     */
    private static int contentColor(Drawable drawable) {
        if (drawable instanceof InsetDrawable) drawable = ((InsetDrawable) drawable).getDrawable();
        if (drawable instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) drawable;
            drawable = ripple.getNumberOfLayers() > 0 && ripple.getId(0) != android.R.id.mask ? ripple.getDrawable(0) : null;
        }
        if (drawable instanceof ShapeDrawable) return ((ShapeDrawable) drawable).getPaint().getColor();
        if (drawable instanceof ColorDrawable) return ((ColorDrawable) drawable).getColor();
        // Returning 0 for unsupported drawables means a binding that recorded 0 takes the first
        // target (setContentColor does nothing for them) and skips every later update once that
        // target is not 0.
        return 0;
    }

    /**
     * Unwraps the same way as contentColor, so it writes exactly the layer that contentColor
     * reads.
     */
    private static void setContentColor(Drawable drawable, int color) {
        Drawable content = drawable instanceof InsetDrawable ? ((InsetDrawable) drawable).getDrawable() : drawable;
        if (content instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) content;
            content = ripple.getNumberOfLayers() > 0 && ripple.getId(0) != android.R.id.mask ? ripple.getDrawable(0) : null;
        }
        // Changing a paint color does not redraw by itself, so the outer drawable is invalidated;
        // ColorDrawable.setColor invalidates on its own.
        if (content instanceof ShapeDrawable) {
            ((ShapeDrawable) content).getPaint().setColor(color);
            drawable.invalidateSelf();
        } else if (content instanceof ColorDrawable) {
            ((ColorDrawable) content).setColor(color);
        }
    }

    /**
     * Returns true only when a new filter was set, so update knows whether to invalidate the
     * installer.
     */
    private static boolean applyDrawable(Binding binding) {
        Drawable drawable = binding.drawable.get();
        if (drawable == null || binding.providerGone()) return false;
        // Tracked drawables must still hold the filter set last; an untracked one is recolored
        // whenever its resolved color changes.
        if (!binding.untracked && drawable.getColorFilter() != binding.appliedObject) return false;
        int target = binding.resolve();
        // An unchanged color sets no new filter, and the stored filter object stays valid for the
        // next identity check.
        if (target == binding.applied) return false;
        PorterDuffColorFilter filter = new PorterDuffColorFilter(target, binding.mode);
        drawable.setColorFilter(filter);
        binding.appliedObject = filter;
        binding.applied = target;
        return true;
    }

    /**
     * Must equal the number of fixed indices, TEXT through COLOR_FILTER, since each of them
     * indexes into this array.
     */
    private static final int SLOTS = 6;

    /**
     * One per view, created on the first bind and kept in the view's tag until clear() removes it.
     */
    private static final class Bindings {
        final Binding[] slots = new Binding[SLOTS];
        ArrayList<Binding> drawables;
        ArrayList<Binding> custom;
        /**
         * Compared by identity with view.getBackground(); the content and ripple bindings apply
         * only to this object.
         */
        Drawable background;
        Binding backgroundContent;
        Binding backgroundRipple;
    }

    /**
     * With create true, a tag of any other type under R.id.theme_bind is overwritten by a new
     * Bindings.
     */
    private static Bindings bindings(View view, boolean create) {
        Object tag = view.getTag(R.id.theme_bind);
        if (tag instanceof Bindings) return (Bindings) tag;
        if (!create) return null;
        Bindings bindings = new Bindings();
        view.setTag(R.id.theme_bind, bindings);
        return bindings;
    }

    /**
     * Paints through setSlot right away. For SLOT_THEMED_BACKGROUND that would compare against an
     * applied value not yet set, which is why themedBackground uses slotBinding directly.
     */
    private static void bindSlot(View view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider provider) {
        Binding binding = slotBinding(view, slot, key, key2, op, value, provider);
        int target = binding.resolve();
        setSlot(view, binding, target);
        binding.applied = target;
    }

    /**
     * Paints before recording, so applied matches what the view now shows. A view that is neither
     * TextView nor SimpleTextView is cast to AnimatedTextView.
     */
    private static void bindText(View view, int key, int key2, int op, float value, Theme.ResourcesProvider provider) {
        int target = resolve(key, key2, op, value, provider);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(target);
        } else if (view instanceof SimpleTextView) {
            ((SimpleTextView) view).setTextColor(target);
        } else {
            ((AnimatedTextView) view).setTextColor(target);
        }
        put(view, TEXT, key, key2, op, value, provider, target, null);
    }

    private static void bindTextView(TextView view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider provider) {
        int target = resolve(key, key2, op, value, provider);
        switch (slot) {
            case HINT: view.setHintTextColor(target); break;
            case LINK: view.setLinkTextColor(target); break;
            case HIGHLIGHT: view.setHighlightColor(target); break;
        }
        put(view, slot, key, key2, op, value, provider, target, null);
    }

    /**
     * Resolve, paint, then record the same value as applied, in that order, like the other
     * fixed-slot binders.
     */
    private static void bindBackground(View view, int key, int key2, int op, float value, Theme.ResourcesProvider provider) {
        int target = resolve(key, key2, op, value, provider);
        view.setBackgroundColor(target);
        put(view, BACKGROUND, key, key2, op, value, provider, target, null);
    }

    /**
     * Each call replaces both background bindings. A null background keeps neither, and the stored
     * null never matches a real background in applyBackground.
     */
    private static void bindBackground(View view, Drawable background, Spec contentSpec, Spec rippleSpec, Theme.ResourcesProvider provider) {
        Bindings bindings = bindings(view, true);
        bindings.background = background;
        bindings.backgroundContent = null;
        bindings.backgroundRipple = null;
        if (background != null) {
            if (contentSpec != null) {
                Binding binding = new Binding();
                bindings.backgroundContent = binding;
                binding.set(contentSpec.key, contentSpec.key2, contentSpec.op, contentSpec.value, provider);
                binding.applied = contentColor(background);
            }
            if (rippleSpec != null) {
                Binding binding = new Binding();
                bindings.backgroundRipple = binding;
                binding.set(rippleSpec.key, rippleSpec.key2, rippleSpec.op, rippleSpec.value, provider);
                binding.applied = binding.resolve();
            }
        }
    }

    /**
     * The mode is kept so that update builds its replacement filters the same way.
     */
    private static void bindColorFilter(ImageView view, int key, int key2, int op, float value, Theme.ResourcesProvider provider, PorterDuff.Mode mode) {
        int target = resolve(key, key2, op, value, provider);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(target, mode);
        view.setColorFilter(filter);
        Binding b = put(view, COLOR_FILTER, key, key2, op, value, provider, target, filter);
        b.mode = mode;
    }

    private static void bindDrawable(View installer, Drawable drawable, int key, int key2, int op, float value, Theme.ResourcesProvider provider, PorterDuff.Mode mode) {
        int target = resolve(key, key2, op, value, provider);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(target, mode);
        drawable.setColorFilter(filter);
        // Without an installer there is no view to hang the binding on, so only the filter set
        // above takes effect.
        if (installer == null) return;
        Bindings bindings = bindings(installer, true);
        if (bindings.drawables == null) bindings.drawables = new ArrayList<>(2);
        Binding binding = null;
        // Find this drawable's binding and drop bindings whose drawable is gone or was re-filtered elsewhere.
        for (int i = bindings.drawables.size() - 1; i >= 0; --i) {
            // Iterating backwards lets remove(i) drop entries without skipping the next one.
            Binding candidate = bindings.drawables.get(i);
            Drawable existing = candidate.drawable.get();
            if (existing == drawable) {
                binding = candidate;
            } else if (existing == null || (!candidate.untracked && existing.getColorFilter() != candidate.appliedObject)) {
                bindings.drawables.remove(i);
            }
        }
        if (binding == null) {
            binding = new Binding();
            binding.drawable = new WeakReference<>(drawable);
            bindings.drawables.add(binding);
        }
        // Rebinding the same drawable updates its existing entry rather than adding a second one.
        binding.set(key, key2, op, value, provider);
        binding.applied = target;
        binding.appliedObject = filter;
        binding.mode = mode;
        // Computed after setting the filter. Example: a drawable whose getColorFilter returns null
        // is untracked, so its identity checks are skipped and it is recolored on every color
        // change.
        binding.untracked = drawable.getColorFilter() != filter;
    }

    /**
     * Reuses the existing binding for the slot, so binding the same property again replaces its
     * rule instead of stacking entries.
     */
    private static Binding put(View view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider provider, int applied, Object appliedObject) {
        Bindings bindings = bindings(view, true);
        Binding binding = bindings.slots[slot];
        if (binding == null) {
            binding = new Binding();
            bindings.slots[slot] = binding;
        }
        binding.set(key, key2, op, value, provider);
        binding.applied = applied;
        binding.appliedObject = appliedObject;
        return binding;
    }

    // Compares RGB only, ignoring alpha.
    private static boolean sameRgb(int a, int b) {
        // Example: 0xFF123456 and 0x80123456 match, while 0xFF123456 and 0xFF123457 do not.
        return (a & 0x00ffffff) == (b & 0x00ffffff);
    }

    // True for lambda and other synthetic classes, which are held strongly.
    private static boolean isLambda(Object o) {
        // The name checks catch classes generated for lambdas whose names contain these markers,
        // even when isSynthetic() returns false for them.
        Class<?> cls = o.getClass();
        if (cls.isSynthetic()) return true;
        String name = cls.getName();
        return name.contains("$$Lambda") || name.contains("$$ExternalSynthetic");
    }

    /**
     * Linear search by slot code; a new entry is appended, so each code appears at most once per
     * view.
     */
    private static Binding customBinding(View view, int slot) {
        Bindings bindings = bindings(view, true);
        if (bindings.custom == null) bindings.custom = new ArrayList<>(2);
        ArrayList<Binding> list = bindings.custom;
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).slot == slot) return list.get(i);
        }
        Binding binding = new Binding();
        binding.slot = slot;
        list.add(binding);
        return binding;
    }

    /**
     * Marks the entry built-in and drops any callbacks from an earlier custom binding on the same
     * code. It neither paints nor sets applied; callers do both.
     */
    private static Binding slotBinding(View view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider provider) {
        Binding binding = customBinding(view, slot);
        binding.set(key, key2, op, value, provider);
        binding.getter = null;
        binding.setter = null;
        binding.viewGetter = null;
        binding.viewSetter = null;
        binding.builtin = true;
        return binding;
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> void bindViewCustom(V view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider provider, ViewColorGetter<V> getter, ViewColorSetter<V> setter) {
        int target = resolve(key, key2, op, value, provider);
        setter.set(view, target);
        Binding b = customBinding(view, slot);
        b.set(key, key2, op, value, provider);
        b.getter = null;
        b.setter = null;
        b.viewGetter = (ViewColorGetter<View>) (ViewColorGetter) getter;
        b.viewSetter = (ViewColorSetter<View>) (ViewColorSetter) setter;
        b.builtin = false;
        b.applied = target;
    }

    /**
     * Same lookup as customBinding. The view-typed callbacks are cleared so that update uses the
     * plain getter and setter.
     */
    private static void bindCustom(View view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider provider, ColorGetter getter, ColorSetter setter) {
        int target = resolve(key, key2, op, value, provider);
        setter.set(target);
        Bindings bindings = bindings(view, true);
        if (bindings.custom == null) bindings.custom = new ArrayList<>(2);
        ArrayList<Binding> list = bindings.custom;
        Binding b = null;
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).slot == slot) {
                b = list.get(i);
                break;
            }
        }
        if (b == null) {
            b = new Binding();
            b.slot = slot;
            list.add(b);
        }
        b.set(key, key2, op, value, provider);
        b.getter = getter;
        b.setter = setter;
        b.viewGetter = null;
        b.viewSetter = null;
        b.builtin = false;
        b.applied = target;
    }

    /** Binds a color slot read and written through view-typed get/set callbacks. */
    public static <V extends View> void custom(V view, int slot, int key, Theme.ResourcesProvider provider, ViewColorGetter<V> getter, ViewColorSetter<V> setter) {
        bindViewCustom(view, slot, key, -1, OP_NONE, 0f, provider, getter, setter);
    }

    /** Spec form of {@link #custom(View, int, int, Theme.ResourcesProvider, ViewColorGetter, ViewColorSetter)}. */
    public static <V extends View> void custom(V view, int slot, Spec spec, Theme.ResourcesProvider provider, ViewColorGetter<V> getter, ViewColorSetter<V> setter) {
        bindViewCustom(view, slot, spec.key, spec.key2, spec.op, spec.value, provider, getter, setter);
    }

    /**
     * Binds a color slot routed through arbitrary get/set callbacks. The setter is called now and
     * on updates while the getter still returns the color this binding last set.
     */
    public static void custom(View view, int slot, int key, Theme.ResourcesProvider provider, ColorGetter getter, ColorSetter setter) {
        bindCustom(view, slot, key, -1, OP_NONE, 0f, provider, getter, setter);
    }

    /** {@link #custom(View, int, int, Theme.ResourcesProvider, ColorGetter, ColorSetter)} with a {@link Spec}. */
    public static void custom(View view, int slot, Spec spec, Theme.ResourcesProvider provider, ColorGetter getter, ColorSetter setter) {
        bindCustom(view, slot, spec.key, spec.key2, spec.op, spec.value, provider, getter, setter);
    }
}
