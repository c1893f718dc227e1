/*
 * A list cell draws one sponsored message and morphs it between a compact row and an expanded
 * layout as a single progress value moves from 0 to 1. onMeasure builds two Geo snapshots,
 * collapsed and expanded, for the chosen design (post, card or banner). onDraw then interpolates
 * every rectangle, radius, position and scale between them, cross-fades the short preview into the
 * full body and fades in the action pills and button. Progress is pushed through setProgress or
 * pulled from a Host by syncProgress, and the measured height is itself interpolated and then
 * shrunk by the collapse factor. The nested Factory binds FeedAd and Style items into a universal
 * list, and the ScrimView methods let the cell be redrawn above a scrim without its divider.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LayoutMath;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.StaticLayoutEx;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

import unnamed.FeedAd;

/**
 * Sponsored message cell that morphs between a collapsed and an expanded layout by
 * {@code progress}. Three designs: post, card and banner.
 */
public class FeedAdCell extends View implements ItemOptions.ScrimView {

    /**
     * Supplies the expansion state from outside; syncProgress reads it on set and on attach, so a
     * rebound or re-attached cell picks up the host's current value.
     */
    public interface Host {
        /** Expansion progress, 0 collapsed to 1 expanded. */
        float getAdProgress();
    }

    /**
     * Value object that selects the layout; equals compares every field, so Factory.contentsEquals
     * treats a new Style with the same fields as unchanged.
     */
    public static class Style {
        /** 1 Post, 2 Card, 3 Banner. */
        public int design = 1;
        /** 0 below the text, 1 island on the photo, 2 strip along the photo's bottom, 3 island with a domain chip, 4 no button. */
        public int button = 0;
        public String label = "Ad";
        public boolean labelBold = true;
        public boolean labelDots = true;

        @Override
        public boolean equals(Object o) {
            return o instanceof Style
                && design == ((Style) o).design
                && button == ((Style) o).button
                && labelBold == ((Style) o).labelBold
                && labelDots == ((Style) o).labelDots
                && TextUtils.equals(label, ((Style) o).label);
        }

        @Override
        public int hashCode() {
            // Combines the same fields that equals compares, so two styles that are equal also
            // hash equally.
            return design * 31 + button * 7 + (labelBold ? 1 : 0) + (labelDots ? 2 : 0) + label.hashCode();
        }
    }

    /**
     * One snapshot of the layout at a fixed progress; the cell keeps two, and each drawn element
     * is lerped between the matching fields. height is the full height before the collapse factor,
     * and inline holds one rect per inline action pill.
     */
    private static class Geo {
        final RectF avatar = new RectF(), image = new RectF(), card = new RectF(), button = new RectF();
        /**
         * Resized in onMeasure to inlineTexts.length; the collapsed and expanded arrays always
         * share the same indexes.
         */
        RectF[] inline = new RectF[0];
        /**
         * Multiplies the name's text size; the collapsed post sets 26/30, so the 15dp name draws
         * at 13dp.
         */
        float nameScale = 1;
        float nameX, nameCY, labelX, labelCY, textX, textY;
        float imageRadiusTop, imageRadiusBottom, dividerX;
        int height;
    }

    private FeedAd ad;
    private Style style = new Style();
    private final ImageReceiver avatar = new ImageReceiver(this);
    private final ImageReceiver image = new ImageReceiver(this);
    /**
     * True only when setPicture found a usable, non-stripped size; it decides whether the photo is
     * drawn and whether button styles 1 to 3 sit on the photo.
     */
    private boolean hasImage;

    private final TextPaint nameP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint bodyP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * prevP draws the collapsed preview and bodyP the expanded body; both layouts are drawn during
     * the cross-fade.
     */
    private final TextPaint prevP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint btnP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint inlineP = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * rect is scratch space reused by onDraw and getPartAt; imgRect holds the interpolated photo
     * bounds, which currentButton writes and drawIsland reads.
     */
    private final RectF rect = new RectF();
    private final RectF imgRect = new RectF();
    private final Paint glassP = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint edgeP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipP = new Path();
    /**
     * Downscaled, blurred copy of the loaded photo, built lazily in drawPhotoButton and cleared in
     * set when the ad changes.
     */
    private Bitmap glass;

    private Host host;
    private final Geo collapsedGeo = new Geo(), expandedGeo = new Geo();
    /**
     * progress stays within 0..1; collapse is not clamped and scales the height by (1 - collapse),
     * so at 1 the cell measures zero high.
     */
    private float progress;
    private float collapse;
    private boolean scrimHidden;
    /**
     * True only while drawScrim runs, which hides the divider in the scrim copy.
     */
    private boolean drawingScrim;
    private boolean needDivider;

    private final Theme.ResourcesProvider resourcesProvider;

    public FeedAdCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        // edgeP draws the thin rim around the blurred islands.
        edgeP.setStyle(Paint.Style.STROKE);
        this.resourcesProvider = resourcesProvider;
        nameP.setTypeface(AndroidUtilities.bold());
        nameP.setTextSize(AndroidUtilities.dp(15));
        labelP.setTextSize(AndroidUtilities.dp(12));
        prevP.setTextSize(AndroidUtilities.dp(15));
        bodyP.setTextSize(AndroidUtilities.dp(16));
        btnP.setTypeface(AndroidUtilities.bold());
        btnP.setTextSize(AndroidUtilities.dp(15));
        inlineP.setTypeface(AndroidUtilities.bold());
        inlineP.setTextSize(AndroidUtilities.dp(14));
        // domainP is declared further down, but field initializers run before the constructor
        // body, so it is already allocated here.
        domainP.setTextSize(AndroidUtilities.dp(14));

        NotificationCenter.listenEmojiLoading(this);
    }

    /**
     * Static setter used by Factory.bindView; it does not invalidate, because the bind then calls
     * set, which does.
     */
    public static void setNeedDivider(FeedAdCell c, boolean need) { c.needDivider = need; }

    public FeedAd getAd() { return ad; }
    public Style getStyle() { return style; }
    public float getProgress() { return progress; }
    public boolean isScrimHidden() { return scrimHidden; }

    /**
     * Clamps the value first, so 1.3 becomes 1; the early return skips layout requests while the
     * value is unchanged, and requestLayout is needed because the measured height depends on
     * progress.
     */
    public void setProgress(float p) {
        p = Math.max(0, Math.min(1, p));
        if (progress == p) return;
        progress = p;
        requestLayout();
        invalidate();
    }

    /**
     * Height becomes (1 - c) times the interpolated height, so c = 0.25 keeps 75%; only layout is
     * requested, because onDraw does not read collapse.
     */
    public void setCollapse(float c) {
        if (collapse == c) return;
        collapse = c;
        requestLayout();
    }

    public void setHost(Host host) { this.host = host; }

    /**
     * Without a host, the last progress is kept.
     */
    public void syncProgress() {
        if (host != null) setProgress(host.getAdProgress());
    }

    /**
     * Image and avatar loading is redone only when a different FeedAd instance arrives (compared
     * by reference); style, label typeface and content description are applied on every call. ad
     * must be non-null, since its fields are read unconditionally. syncProgress runs before
     * requestLayout, so the next measure already uses the host's progress.
     */
    public void set(FeedAd ad, Style style) {
        boolean sameAd = this.ad == ad;
        this.ad = ad;
        this.style = style;
        if (!sameAd) {
            TLRPC.TL_sponsoredMessage m = ad.message;
            // The placeholder is built from the ad's id and title; it becomes the avatar itself
            // when the message has no photo.
            AvatarDrawable a = new AvatarDrawable();
            a.setInfo(ad.id, ad.title, null);
            // Chooses the size closest to 48dp; a separate size near 40px is used as the blurred
            // low-resolution preview only if it differs from the chosen one.
            TLRPC.PhotoSize sm = m.photo != null ? FileLoader.getClosestPhotoSizeWithSize(m.photo.sizes, AndroidUtilities.dp(48), true, null, true) : null;
            if (sm != null) {
                TLRPC.PhotoSize b = FileLoader.getClosestPhotoSizeWithSize(m.photo.sizes, 40);
                avatar.setImage(
                    ImageLocation.getForPhoto(sm, m.photo), "48_48",
                    b != null && b != sm ? ImageLocation.getForPhoto(b, m.photo) : null, "48_48_b",
                    a, 0, null, m, 0);
            } else {
                avatar.setImageBitmap(a);
            }
            // Only the media decides hasImage; the avatar photo above does not.
            hasImage = setPicture(m.media, m);
            // Dropping the blurred copy forces drawPhotoButton to rebuild it from the new picture.
            glass = null; // re-blur for the new art
            domainRect.setEmpty();
        }
        labelP.setTypeface(style.labelBold ? AndroidUtilities.bold() : Typeface.DEFAULT);
        // Resetting to an empty array makes onMeasure shrink both inline arrays to length 0, so no
        // pills are laid out.
        inlineTexts = new CharSequence[0];
        setContentDescription(style.label + ", " + ad.title + ", " + ad.text);
        syncProgress();
        requestLayout();
        invalidate();
    }

    /**
     * Takes sizes from the photo or, for a document, from its thumbs; it returns false and clears
     * the image when nothing is found or only a stripped size exists. For a document, the
     * dimensions of the last video or image-size attribute with positive values override the
     * size's own, so a 1280 by 720 video gives skAspect 1.78. Zero dimensions fall back to 1.5.
     */
    private boolean setPicture(TLRPC.MessageMedia media, Object parentObject) {
        TLRPC.Photo photo = media != null ? media.photo : null;
        TLRPC.Document doc = media != null ? media.document : null;
        ArrayList<TLRPC.PhotoSize> sizes = photo != null ? photo.sizes : doc != null ? doc.thumbs : null;
        TLRPC.PhotoSize sm = sizes != null ? FileLoader.getClosestPhotoSizeWithSize(sizes, AndroidUtilities.getPhotoSize()) : null;
        if (sm == null || sm instanceof TLRPC.TL_photoStrippedSize) {
            image.setImageBitmap((Bitmap) null);
            return false;
        }
        int w = sm.w, h = sm.h;
        if (doc != null) {
            for (TLRPC.DocumentAttribute a : doc.attributes) {
                if ((a instanceof TLRPC.TL_documentAttributeVideo || a instanceof TLRPC.TL_documentAttributeImageSize) && a.w > 0 && a.h > 0) {
                    w = a.w;
                    h = a.h;
                }
            }
        }
        skAspect = w > 0 && h > 0 ? (float) w / h : 1.5f;
        // The striped bitmap from the sizes is shown until a real size loads.
        Drawable thumb = ImageLoader.createStripedBitmap(sizes);
        TLRPC.PhotoSize mini = FileLoader.getClosestPhotoSizeWithSize(sizes, 40);
        // Loads the chosen size unfiltered, with the roughly 40px size under the "b" filter as the
        // low-resolution step, whether the source is a photo or a document.
        image.setImage(
            photo != null ? ImageLocation.getForPhoto(sm, photo) : ImageLocation.getForDocument(sm, doc),
            null,
            mini != null && mini != sm
                ? photo != null ? ImageLocation.getForPhoto(mini, photo) : ImageLocation.getForDocument(mini, doc)
                : null,
            "b",
            thumb,
            0, null, parentObject, 0);
        return true;
    }

    /**
     * Natural width over height of the picture, read by imageHeight to cap the expanded photo.
     */
    private float skAspect = 1.5f; // natural image aspect (w/h)
    private CharSequence[] inlineTexts = new CharSequence[0];

    // The ellipsized name is reused until its width limit changes.
    private CharSequence name = "";
    /**
     * Ellipsis width limits for the name in each geo, in unscaled text units; nameDrawnMax is the
     * limit the cached name was built with, and -1 forces a rebuild.
     */
    private float nameMaxC, nameMaxE, nameDrawnMax = -1;
    /**
     * Width of the label pill, measured in onMeasure and used both for layout and for the label
     * hit area.
     */
    private float labelW;

    private boolean noButton() { return style.button == 4; }

    /**
     * Styles 1 to 3 fall back to the below-text button when there is no photo, because
     * stackActions then reserves space for it.
     */
    private boolean buttonOnPhoto() {
        return hasImage && (style.button == 1 || style.button == 2 || style.button == 3);
    }

    private int color(int key) { return Theme.getColor(key, resourcesProvider); }

    /**
     * Returns the baseline that centres the text vertically on cy; with ascent -14 and descent 4
     * the baseline is cy + 5.
     */
    private static float centreY(TextPaint p, float cy) {
        Paint.FontMetrics m = p.getFontMetrics();
        return cy - (m.ascent + m.descent) / 2f;
    }

    /**
     * Uses the same formula as onMeasure at any progress, so callers can predict heights; it
     * relies on the geos from the last measure pass. With collapsed 80, expanded 400, p 0.5 and
     * collapse 0 it gives 240.
     */
    public float getHeightAt(float p) {
        float f = 1f - collapse;
        return f * AndroidUtilities.lerp(collapsedGeo.height, expandedGeo.height, Math.max(0, Math.min(1, p)));
    }

    public int getMorphHeight() {
        return Math.round(getHeightAt(progress));
    }

    public static final int PART_ROW = 0;
    public static final int PART_LABEL = 1;
    public static final int PART_BUTTON = 2;
    /**
     * Pill i reports PART_INLINE + i, so the third pill (index 2) reports 12.
     */
    public static final int PART_INLINE = 10; // +index

    /**
     * Hit-tests in view coordinates against the same interpolated geometry that onDraw uses. The
     * label area extends 8dp beyond the pill on each side and 16dp above and below its centre,
     * which is larger than the 18dp pill that is drawn. The button and pills answer only past
     * halfway, and everything else counts as the row.
     */
    public int getPartAt(float x, float y) {
        float p = progress;
        float lx = AndroidUtilities.lerp(collapsedGeo.labelX, expandedGeo.labelX, p);
        float ly = AndroidUtilities.lerp(collapsedGeo.labelCY, expandedGeo.labelCY, p);
        rect.set(lx - AndroidUtilities.dp(8), ly - AndroidUtilities.dp(16), lx + labelW + AndroidUtilities.dp(8), ly + AndroidUtilities.dp(16));
        if (rect.contains(x, y)) return PART_LABEL;
        if (p > 0.5f && !noButton()) {
            currentButton(rect, p);
            if (rect.contains(x, y)) return PART_BUTTON;
            // domainRect holds the domain island from the last style-3 frame.
            if (buttonOnPhoto() && style.button == 3 && domainRect.contains(x, y)) return PART_BUTTON;
            for (int i = 0; i < expandedGeo.inline.length; i++) {
                lerpRect(rect, collapsedGeo.inline[i], expandedGeo.inline[i], p);
                if (rect.contains(x, y)) return PART_INLINE + i;
            }
        }
        return PART_ROW;
    }

    /**
     * Forwards to both image receivers and re-syncs progress, since the host's value may have
     * moved while the cell was detached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        avatar.onAttachedToWindow();
        image.onAttachedToWindow();
        syncProgress();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        avatar.onDetachedFromWindow();
        image.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both geos are rebuilt on every pass, whatever the progress, so onDraw can interpolate
        // without measuring again.
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        // A cell with no ad takes no height.
        if (ad == null) { setMeasuredDimension(w, 0); return; }
        // Text plus 7dp of padding on each side, and 10dp more for the three dots.
        labelW = labelP.measureText(style.label) + AndroidUtilities.dp(14) + (style.labelDots ? AndroidUtilities.dp(10) : 0);
        // The 20dp covers the 4dp gap and the 16dp external-link icon that drawButtonLabel adds
        // after the text.
        btnW = btnP.measureText(ad.buttonText) + AndroidUtilities.dp(20);
        // New widths invalidate the cached ellipsized name.
        nameDrawnMax = -1; // widths changed
        int n = inlineTexts.length;
        // The arrays are reallocated only when the count changes, so the same RectF objects are
        // reused across passes.
        if (expandedGeo.inline.length != n) {
            expandedGeo.inline = new RectF[n];
            collapsedGeo.inline = new RectF[n];
            for (int i = 0; i < n; i++) {
                expandedGeo.inline[i] = new RectF();
                collapsedGeo.inline[i] = new RectF();
            }
        }
        // Design 2 is the card, 3 the banner, and any other value uses the post layout.
        int d = style.design;
        if (d == 2) measureCard(w);
        else if (d == 3) measureBanner(w);
        else measurePost(w);
        float f = 1f - collapse;
        setMeasuredDimension(w, Math.round(f * AndroidUtilities.lerp(collapsedGeo.height, expandedGeo.height, progress)));
    }

    // Height from the natural aspect, capped by a fraction of the width and by a dp limit.
    private float imageHeight(float w, float aspect, int maxDp) {
        // With w 1000 and skAspect 1.5 the natural height is 666; the 1.25 width cap allows 1250
        // and a 420dp cap at density 3 allows 1260, so 666 is used. The aspect argument caps
        // height as a fraction of width, while skAspect is width over height.
        return Math.min(w / skAspect, Math.min(w * aspect, AndroidUtilities.dp(maxDp)));
    }

    private StaticLayout layout(CharSequence text, TextPaint paint, int width, int maxLines, int lineHeightDp) {
        // Keeps the width positive on very narrow views.
        int w = Math.max(1, width);
        // Adds only the spacing needed to reach the target line height, never negative; with a
        // 19dp target and about 17.6dp of font spacing, about 1.4dp is added per line.
        float spacing = Math.max(0, AndroidUtilities.dp(lineHeightDp) - paint.getFontSpacing());
        return StaticLayoutEx.createStaticLayout(Emoji.replaceEmoji(text, paint.getFontMetricsInt(), false), paint,
            w, Layout.Alignment.ALIGN_NORMAL, 1f, spacing, false, TextUtils.TruncateAt.END, w, maxLines);
    }

    /**
     * Collapsed post: a small avatar and scaled name at the top, the preview below, and a 72dp
     * thumbnail at the right. Expanded: a larger avatar, the body indented 60dp under the name, a
     * full-width photo, then the actions.
     */
    private void measurePost(int w) {
        // 112dp reserves the 72dp thumbnail plus its margins.
        int contentW = w - AndroidUtilities.dp(hasImage ? 112 : 25);
        prev = layout(ad.text, prevP, contentW, 3, 19);
        int lines = Math.max(1, prev.getLineCount());
        // Three preview lines give 3 * 19 + 42 = 99dp; one line with a photo gives 61dp, raised to
        // 94dp so the thumbnail from 10dp to 82dp fits.
        collapsedGeo.height = Math.max(AndroidUtilities.dp(lines * 19 + 42), hasImage ? AndroidUtilities.dp(94) : 0);
        collapsedGeo.avatar.set(AndroidUtilities.dp(14), AndroidUtilities.dp(10), AndroidUtilities.dp(30), AndroidUtilities.dp(26));
        collapsedGeo.nameScale = 26f / 30;
        collapsedGeo.nameX = AndroidUtilities.dp(36);
        collapsedGeo.nameCY = AndroidUtilities.dp(18);
        collapsedGeo.textX = AndroidUtilities.dp(14);
        collapsedGeo.textY = AndroidUtilities.dp(31);
        collapsedGeo.image.set(w - AndroidUtilities.dp(83), AndroidUtilities.dp(10), w - AndroidUtilities.dp(11), AndroidUtilities.dp(82));
        collapsedGeo.imageRadiusTop = collapsedGeo.imageRadiusBottom = AndroidUtilities.dp(8);
        collapsedGeo.dividerX = AndroidUtilities.dp(14);

        // Width between the 60dp indent and the 14dp right margin.
        int innerW = w - AndroidUtilities.dp(74);
        body = layout(ad.text, bodyP, innerW, 40, 21);
        expandedGeo.avatar.set(AndroidUtilities.dp(14), AndroidUtilities.dp(12), AndroidUtilities.dp(50), AndroidUtilities.dp(48));
        expandedGeo.nameScale = 1f;
        expandedGeo.nameX = AndroidUtilities.dp(60);
        expandedGeo.nameCY = AndroidUtilities.dp(22);
        expandedGeo.textX = AndroidUtilities.dp(60);
        expandedGeo.textY = AndroidUtilities.dp(36);
        // cursor tracks the bottom of the last element placed down the expanded layout.
        float cursor = expandedGeo.textY + body.getHeight();
        if (hasImage) {
            float ih = imageHeight(innerW, 1.25f, 420);
            expandedGeo.image.set(AndroidUtilities.dp(60), cursor + AndroidUtilities.dp(10), AndroidUtilities.dp(60) + innerW, cursor + AndroidUtilities.dp(10) + ih);
            cursor = expandedGeo.image.bottom;
        } else {
            // Without a photo, the expanded rect copies the collapsed one so the interpolation
            // stays still; the image is not drawn anyway.
            expandedGeo.image.set(collapsedGeo.image);
        }
        expandedGeo.imageRadiusTop = expandedGeo.imageRadiusBottom = AndroidUtilities.dp(10);
        cursor = stackActions(AndroidUtilities.dp(60), AndroidUtilities.dp(60) + innerW, cursor);
        // Adds 14dp of bottom padding below the last element.
        expandedGeo.height = AndroidUtilities.dp(14) + (int) cursor;
        expandedGeo.dividerX = AndroidUtilities.dp(60);

        flattenActions(collapsedGeo.height - AndroidUtilities.dp(4));
        // Divided by nameScale because ellipsize measures at full size while the collapsed name is
        // drawn scaled; a 260px room at 26/30 allows 300px of unscaled text.
        nameMaxC = (contentW - AndroidUtilities.dp(28) - labelW) / collapsedGeo.nameScale;
        nameMaxE = innerW - labelW - AndroidUtilities.dp(8);
        // The label follows the drawn (scaled) name with a 6dp gap.
        collapsedGeo.labelX = nameWidth(nameMaxC) * collapsedGeo.nameScale + collapsedGeo.nameX + AndroidUtilities.dp(6);
        expandedGeo.labelX = expandedGeo.nameX + nameWidth(nameMaxE) + AndroidUtilities.dp(8);
        collapsedGeo.labelCY = collapsedGeo.nameCY;
        expandedGeo.labelCY = expandedGeo.nameCY;
    }

    /**
     * A rounded card inset 12dp at the sides and 6dp at top and bottom. Collapsed, it holds a 40dp
     * avatar, text and a 56dp thumbnail at the right; expanded, the photo fills the card's top
     * edge to edge, followed by the avatar row, the body and the actions.
     */
    private void measureCard(int w) {
        int pad = AndroidUtilities.dp(12), g = AndroidUtilities.dp(14), top = AndroidUtilities.dp(6);
        // col is the card's inner width.
        float col = w - (pad << 1);
        int th = AndroidUtilities.dp(56);
        // Subtracts the two 14dp gaps, the 52dp avatar column and, with a photo, the thumbnail and
        // its 12dp gap.
        int contentW = (int) (col - g - AndroidUtilities.dp(52) - g - (hasImage ? AndroidUtilities.dp(12) + th : 0));
        prev = layout(ad.text, prevP, contentW, 2, 19);
        // At least 40dp, so the text block is never shorter than the avatar.
        float textH = Math.max(AndroidUtilities.dp(40), prev.getHeight() + AndroidUtilities.dp(22));
        float contentH = hasImage ? Math.max(textH, th) : textH;
        int inset = top + g;
        // With contentH 56dp and inset 20dp, the height is 56 + 20 + 14 + 6 = 96dp.
        collapsedGeo.height = (int) (contentH + inset + g + top);
        collapsedGeo.card.set(pad, top, w - pad, collapsedGeo.height - top);
        collapsedGeo.avatar.set(pad + g, inset, AndroidUtilities.dp(40) + pad + g, AndroidUtilities.dp(40) + inset);
        collapsedGeo.nameScale = 1f;
        collapsedGeo.nameX = collapsedGeo.avatar.right + AndroidUtilities.dp(12);
        collapsedGeo.nameCY = AndroidUtilities.dp(10) + inset;
        collapsedGeo.textX = collapsedGeo.nameX;
        collapsedGeo.textY = AndroidUtilities.dp(22) + inset;
        int imageRight = w - pad - g;
        collapsedGeo.image.set(imageRight - th, inset, imageRight, inset + th);
        collapsedGeo.imageRadiusTop = collapsedGeo.imageRadiusBottom = AndroidUtilities.dp(10);

        float cursor;
        if (hasImage) {
            // Capped at 0.75 of the card width and 300dp; the photo starts at the card top, so its
            // top edge matches the card.
            cursor = imageHeight(col, 0.75f, 300) + top;
            expandedGeo.image.set(pad, top, w - pad, cursor);
        } else {
            expandedGeo.image.set(collapsedGeo.image);
            cursor = top;
        }
        expandedGeo.imageRadiusTop = AndroidUtilities.dp(16);
        // A square bottom lets the photo meet the content below it; the card clip rounds its top.
        expandedGeo.imageRadiusBottom = 0;
        cursor += g;
        expandedGeo.avatar.set(pad + g, cursor, AndroidUtilities.dp(40) + pad + g, AndroidUtilities.dp(40) + cursor);
        expandedGeo.nameScale = 1f;
        expandedGeo.nameX = expandedGeo.avatar.right + AndroidUtilities.dp(12);
        expandedGeo.nameCY = AndroidUtilities.dp(20) + cursor;
        body = layout(ad.text, bodyP, (int) (col - (g << 1)), 40, 21);
        expandedGeo.textX = pad + g;
        // The body starts 52dp below the avatar top, which is the 40dp avatar plus 12dp.
        expandedGeo.textY = cursor + AndroidUtilities.dp(52);
        // Actions run from the body's left edge to imageRight, so they are inset 14dp on both
        // sides of the card.
        cursor = stackActions(pad + g, imageRight, expandedGeo.textY + body.getHeight());
        expandedGeo.card.set(pad, top, w - pad, cursor + g);
        expandedGeo.height = (int) (expandedGeo.card.bottom + top);

        flattenActions(collapsedGeo.card.bottom - g);
        // The label is right-aligned to the card's inner edge, or sits 10dp left of the thumbnail
        // when there is one.
        collapsedGeo.labelX = imageRight - labelW;
        if (hasImage) collapsedGeo.labelX = collapsedGeo.image.left - AndroidUtilities.dp(10) - labelW;
        collapsedGeo.labelCY = collapsedGeo.avatar.top + AndroidUtilities.dp(10);

        // In the collapsed card, the name limit comes from the label position; in the post, the
        // label follows the name instead.
        nameMaxC = collapsedGeo.labelX - AndroidUtilities.dp(8) - collapsedGeo.nameX;
        nameMaxE = col - g - AndroidUtilities.dp(52) - g - labelW - AndroidUtilities.dp(8);
        expandedGeo.labelX = expandedGeo.nameX + nameWidth(nameMaxE) + AndroidUtilities.dp(8);
        expandedGeo.labelCY = expandedGeo.nameCY;
    }

    /**
     * A fixed 64dp collapsed row with a one-line preview and a 48dp thumbnail. Expanded, a
     * full-width square-cornered photo sits at the top, followed by the avatar row, the body and
     * the actions.
     */
    private void measureBanner(int w) {
        int av = AndroidUtilities.dp(48);
        int collW = w - AndroidUtilities.dp(66) - AndroidUtilities.dp(14);
        int collContentW = collW - (hasImage ? AndroidUtilities.dp(12) + av : 0);
        prev = layout(ad.text, prevP, collContentW, 1, 19);
        // The collapsed height is fixed, so the preview is limited to one line.
        collapsedGeo.height = AndroidUtilities.dp(64);
        collapsedGeo.avatar.set(AndroidUtilities.dp(14), AndroidUtilities.dp(12), AndroidUtilities.dp(54), AndroidUtilities.dp(52));
        collapsedGeo.nameScale = 1f;
        collapsedGeo.nameX = AndroidUtilities.dp(66);
        collapsedGeo.nameCY = AndroidUtilities.dp(22);
        collapsedGeo.textX = AndroidUtilities.dp(66);
        collapsedGeo.textY = AndroidUtilities.dp(33);
        // A 48dp square thumbnail, 8dp from the top and ending 14dp from the right edge.
        collapsedGeo.image.set(LayoutMath.rightAligned(14f, w, av), AndroidUtilities.dp(8), w - AndroidUtilities.dp(14), AndroidUtilities.dp(8) + av);
        collapsedGeo.imageRadiusTop = collapsedGeo.imageRadiusBottom = AndroidUtilities.dp(8);
        collapsedGeo.dividerX = AndroidUtilities.dp(66);

        float ih;
        if (hasImage) {
            // Full width, capped at 0.66 of the width and at 360dp.
            ih = imageHeight(w, 0.66f, 360);
            expandedGeo.image.set(0, 0, w, ih);
        } else {
            expandedGeo.image.set(collapsedGeo.image);
            ih = 0;
        }
        expandedGeo.imageRadiusTop = expandedGeo.imageRadiusBottom = 0;
        float cursor = ih + AndroidUtilities.dp(12);
        expandedGeo.avatar.set(AndroidUtilities.dp(14), cursor, AndroidUtilities.dp(54), AndroidUtilities.dp(40) + cursor);
        expandedGeo.nameScale = 1f;
        expandedGeo.nameX = AndroidUtilities.dp(66);
        expandedGeo.nameCY = AndroidUtilities.dp(10) + cursor;
        body = layout(ad.text, bodyP, w - AndroidUtilities.dp(80), 40, 21);
        expandedGeo.textX = AndroidUtilities.dp(66);
        expandedGeo.textY = cursor + AndroidUtilities.dp(22);
        cursor = stackActions(AndroidUtilities.dp(66), w - AndroidUtilities.dp(14), expandedGeo.textY + body.getHeight());
        expandedGeo.height = AndroidUtilities.dp(14) + (int) cursor;
        // The divider starts at 14dp when expanded, against 66dp when collapsed.
        expandedGeo.dividerX = AndroidUtilities.dp(14);

        flattenActions(collapsedGeo.height - AndroidUtilities.dp(4));
        // Uses the preview's width, which leaves out the thumbnail, so the name's limit is that
        // width minus the label and gap.
        nameMaxC = collContentW - labelW - AndroidUtilities.dp(8);
        nameMaxE = w - AndroidUtilities.dp(80) - labelW - AndroidUtilities.dp(8);
        collapsedGeo.labelX = AndroidUtilities.dp(66) + nameWidth(nameMaxC) + AndroidUtilities.dp(6);
        expandedGeo.labelX = AndroidUtilities.dp(66) + nameWidth(nameMaxE) + AndroidUtilities.dp(6);
        collapsedGeo.labelCY = collapsedGeo.nameCY;
        expandedGeo.labelCY = expandedGeo.nameCY;
    }

    /**
     * Ellipsizes the title at unscaled size and measures the result; a negative limit counts as
     * zero.
     */
    private float nameWidth(float max) {
        CharSequence t = TextUtils.ellipsize(ad.title, nameP, Math.max(0, max), TextUtils.TruncateAt.END);
        return nameP.measureText(t, 0, t.length());
    }

    /**
     * Each collapsed pill and the collapsed button take their expanded horizontal span with zero
     * height at y.
     */
    private void flattenActions(float y) {
        for (int i = 0; i < expandedGeo.inline.length; i++)
            collapsedGeo.inline[i].set(expandedGeo.inline[i].left, y, expandedGeo.inline[i].right, y);
        collapsedGeo.button.set(expandedGeo.button.left, y, expandedGeo.button.right, y);
    }

    /** Lays out the inline pills two per row, then the full-width button below them, in the expanded box. */
    private float stackActions(float left, float right, float cursor) {
        int n = expandedGeo.inline.length;
        for (int i = 0; i < n; i++) {
            int row = i / 2;
            // A last pill at an even index takes the whole row; with three pills, 0 and 1 share
            // row 0 and pill 2 spans row 1.
            boolean lone = i == n - 1 && i % 2 == 0;
            // Each half leaves an 8dp gap between the two pills of a row.
            float half = (right - left - AndroidUtilities.dp(8)) / 2f;
            float x1 = lone ? left : left + (i % 2) * (half + AndroidUtilities.dp(8));
            float x2 = lone ? right : x1 + half;
            // Rows are 48dp apart and pills 40dp tall, which leaves an 8dp vertical gap; the first
            // row starts 10dp below cursor.
            float y = cursor + AndroidUtilities.dp(10) + row * AndroidUtilities.dp(48);
            expandedGeo.inline[i].set(x1, y, x2, y + AndroidUtilities.dp(40));
        }
        if (n > 0) cursor = expandedGeo.inline[n - 1].bottom;
        // Space is reserved below the pills only when the button is not on the photo and not
        // hidden; otherwise the pill bottom, or the unchanged cursor, is returned.
        if (!buttonOnPhoto() && !noButton()) {
            expandedGeo.button.set(left, cursor + AndroidUtilities.dp(10), right, cursor + AndroidUtilities.dp(50));
            return expandedGeo.button.bottom;
        }
        return cursor;
    }

    /** Linear between the two geo slots. */
    private static void lerpRect(RectF out, RectF a, RectF b, float p) {
        out.set(AndroidUtilities.lerp(a.left, b.left, p), AndroidUtilities.lerp(a.top, b.top, p),
            AndroidUtilities.lerp(a.right, b.right, p), AndroidUtilities.lerp(a.bottom, b.bottom, p));
    }

    /**
     * Maps p onto [a, b] and clamps to 0..1; range(0.45, 0.3, 1) is about 0.21.
     */
    private static float range(float p, float a, float b) {
        return Math.max(0, Math.min(1, (p - a) / (b - a)));
    }

    // Expanded body and collapsed preview layouts.
    private StaticLayout body, prev;
    private float btnW;

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing order: card background and clip, then the photo and any on-photo button inside
        // the clip, avatar, name, label, preview and body, actions and divider.
        if (ad == null) return;
        float p = progress;
        int blue = color(Theme.key_windowBackgroundWhiteBlueText);
        int grads = color(Theme.key_windowBackgroundWhite);
        int fg = color(Theme.key_windowBackgroundWhiteBlackText);

        boolean isCard = style.design == 2;
        if (isCard) {
            lerpRect(rect, collapsedGeo.card, expandedGeo.card, p);
            // The card is the background blended toward blue, 10% in a dark theme and 6%
            // otherwise.
            fillP.setColor(ColorUtils.blendARGB(grads, blue, Theme.isCurrentThemeDark() ? 0.10f : 0.06f));
            canvas.drawRoundRect(rect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), fillP);
            clipP.rewind();
            clipP.addRoundRect(rect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), Path.Direction.CW);
            // This save is matched by the restore after the photo, which also only runs for the
            // card.
            canvas.save();
            canvas.clipPath(clipP);
        }

        if (hasImage) {
            lerpRect(imgRect, collapsedGeo.image, expandedGeo.image, p);
            int tr = Math.round(AndroidUtilities.lerp(collapsedGeo.imageRadiusTop, expandedGeo.imageRadiusTop, p));
            int br = Math.round(AndroidUtilities.lerp(collapsedGeo.imageRadiusBottom, expandedGeo.imageRadiusBottom, p));
            // Top and bottom radii are interpolated separately, since the card and banner end with
            // different radii at each edge.
            image.setRoundRadius(tr, tr, br, br);
            image.setImageCoords(imgRect.left, imgRect.top, imgRect.width(), imgRect.height());
            image.draw(canvas);
            // Drawn inside the card clip, so the on-photo button is trimmed by the same rounded
            // corners as the photo.
            if (buttonOnPhoto()) drawPhotoButton(canvas, p, tr, br);
        }
        if (isCard) canvas.restore();

        lerpRect(rect, collapsedGeo.avatar, expandedGeo.avatar, p);
        // A radius of half the width keeps the avatar circular at every size.
        avatar.setRoundRadius((int) (rect.width() / 2));
        avatar.setImageCoords(rect.left, rect.top, rect.width(), rect.height());
        avatar.draw(canvas);

        // The limit changes on every frame of a morph, so the name is re-ellipsized only when the
        // limit differs; at rest it is reused.
        float avX = Math.max(0, AndroidUtilities.lerp(nameMaxC, nameMaxE, p));
        if (avX != nameDrawnMax) {
            nameDrawnMax = avX;
            name = TextUtils.ellipsize(ad.title, nameP, avX, TextUtils.TruncateAt.END);
        }
        float nx = AndroidUtilities.lerp(collapsedGeo.nameX, expandedGeo.nameX, p);
        float ny = AndroidUtilities.lerp(collapsedGeo.nameCY, expandedGeo.nameCY, p);
        float ns = AndroidUtilities.lerp(collapsedGeo.nameScale, expandedGeo.nameScale, p);
        nameP.setColor(fg);
        canvas.save();
        canvas.translate(nx, ny);
        canvas.scale(ns, ns);
        // Drawing at the origin after translate and scale makes the scale pivot at the name's left
        // centre.
        canvas.drawText(name, 0, name.length(), 0, centreY(nameP, 0), nameP);
        canvas.restore();

        float lx = AndroidUtilities.lerp(collapsedGeo.labelX, expandedGeo.labelX, p);
        float ly = AndroidUtilities.lerp(collapsedGeo.labelCY, expandedGeo.labelCY, p);
        // An 18dp tall, fully rounded pill in blue at alpha 34 of 255.
        rect.set(lx, ly - AndroidUtilities.dp(9), lx + labelW, ly + AndroidUtilities.dp(9));
        fillP.setColor(ColorUtils.setAlphaComponent(blue, 34));
        canvas.drawRoundRect(rect, AndroidUtilities.dp(9), AndroidUtilities.dp(9), fillP);
        labelP.setColor(blue);
        canvas.drawText(style.label, lx + AndroidUtilities.dp(7), centreY(labelP, ly), labelP);
        if (style.labelDots) {
            fillP.setColor(blue);
            // Three vertical dots 3.4dp apart, 8.5dp in from the pill's right edge.
            float dx = lx + labelW - AndroidUtilities.dp(8.5f), dy = ly;
            for (int i = -1; i <= 1; ++i)
                canvas.drawCircle(dx, dy + i * AndroidUtilities.dp(3.4f), AndroidUtilities.dp(1.1f), fillP);
        }

        float tx = AndroidUtilities.lerp(collapsedGeo.textX, expandedGeo.textX, p);
        float ty = AndroidUtilities.lerp(collapsedGeo.textY, expandedGeo.textY, p);
        // The preview fades out over 0 to 0.6 and the body fades in over 0.3 to 1; at p 0.45,
        // prevA is 0.75 (preview alpha 63) and bodyA is about 0.21 (body alpha 54).
        float prevA = range(p, 0, 0.6f);
        float bodyA = range(p, 0.3f, 1);
        if (prev != null && prevA < 1) {
            prevP.setColor(color(Theme.key_chats_message));
            prevP.setAlpha((int) ((1 - prevA) * 255));
            // The preview grows to 16/15 of its size, the ratio of the 16dp body text to the 15dp
            // preview.
            float ps = AndroidUtilities.lerp(1f, 1.0666667f, p);
            canvas.save();
            canvas.translate(tx, ty);
            canvas.scale(ps, ps);
            prev.draw(canvas);
            canvas.restore();
        }
        if (body != null && bodyA > 0) {
            bodyP.setColor(fg);
            bodyP.setAlpha((int) (bodyA * 255));
            // The body starts at 0.875 scale and reaches full size at p 1.
            float bs = AndroidUtilities.lerp(15.75f / 18, 1, p);
            // The clip height grows from the preview height to the body height and is divided by
            // the scale, because the clip is set in scaled coordinates; with 57 and 300 at p 0.5,
            // 178.5 / 0.9375 gives 190.
            int h = Math.round(AndroidUtilities.lerp(prev != null ? prev.getHeight() : 0, body.getHeight(), p) / bs);
            canvas.save();
            canvas.translate(tx, ty);
            canvas.scale(bs, bs);
            canvas.clipRect(0, 0, body.getWidth(), h);
            body.draw(canvas);
            canvas.restore();
        }

        // Actions fade in over 0.35 to 1.
        float ka = range(p, 0.35f, 1);
        if (ka > 0) {
            for (int i = 0; i < expandedGeo.inline.length; i++) {
                lerpRect(rect, collapsedGeo.inline[i], expandedGeo.inline[i], p);
                drawPill(canvas, rect, ColorUtils.setAlphaComponent(blue, isCard ? 38 : 26), ka);
                // Text is skipped while a pill is 20dp tall or less, which keeps it out of the
                // flattened rects early in the morph.
                if (rect.height() > AndroidUtilities.dp(20)) {
                    inlineP.setColor(blue);
                    inlineP.setAlpha((int) (ka * 255));
                    CharSequence t = TextUtils.ellipsize(inlineTexts[i], inlineP, rect.width() - AndroidUtilities.dp(16), TextUtils.TruncateAt.END);
                    float w2 = inlineP.measureText(t, 0, t.length());
                    canvas.drawText(t, 0, t.length(), rect.centerX() - w2 / 2, centreY(inlineP, rect.centerY()), inlineP);
                }
            }
            if (!buttonOnPhoto() && !noButton()) {
                currentButton(rect, p);
                boolean filled = style.design == 3;
                // Only the banner uses the filled button colours; the other designs use a blue
                // tint.
                drawPill(canvas, rect, filled ? color(Theme.key_featuredStickers_addButton) : ColorUtils.setAlphaComponent(blue, isCard ? 38 : 26), ka);
                if (rect.height() > AndroidUtilities.dp(20))
                    drawButtonLabel(canvas, rect.centerX() - btnW / 2, rect.centerY(), filled ? color(Theme.key_featuredStickers_buttonText) : blue, ka);
            }
        }

        // The divider runs from the interpolated inset to the right edge along the last pixel row;
        // cards and the scrim copy omit it.
        if (needDivider && !isCard && !drawingScrim)
            canvas.drawLine(AndroidUtilities.lerp(collapsedGeo.dividerX, expandedGeo.dividerX, p), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
    }

    private void drawPill(Canvas cv, RectF r, int bg, float a) {
        fillP.setColor(bg);
        // Scales the colour's own alpha, so a fill of alpha 26 at a = 0.5 draws at 13.
        fillP.setAlpha((int) ((bg >>> 24) * a));
        cv.drawRoundRect(r, r.height() / 2, r.height() / 2, fillP);
    }

    /**
     * An on-photo button is anchored to the interpolated photo bottom: style 2 is a full-width
     * 48dp strip, style 3 an island btnW + 32dp wide and 36dp tall inset 10dp from the right and
     * bottom, and style 1 spans the width minus 10dp margins at 40dp tall. This path also leaves
     * imgRect updated, which drawPhotoButton and drawIsland depend on.
     */
    private void currentButton(RectF out, float p) {
        if (buttonOnPhoto()) {
            lerpRect(imgRect, collapsedGeo.image, expandedGeo.image, p);
            if (style.button == 2)
                out.set(imgRect.left, imgRect.bottom - AndroidUtilities.dp(48), imgRect.right, imgRect.bottom);
            else if (style.button == 3) {
                float w = btnW + AndroidUtilities.dp(32);
                out.set(imgRect.right - AndroidUtilities.dp(10) - w, imgRect.bottom - AndroidUtilities.dp(46), imgRect.right - AndroidUtilities.dp(10), imgRect.bottom - AndroidUtilities.dp(10));
            } else
                out.set(imgRect.left + AndroidUtilities.dp(10), imgRect.bottom - AndroidUtilities.dp(50), imgRect.right - AndroidUtilities.dp(10), imgRect.bottom - AndroidUtilities.dp(10));
            return;
        }
        lerpRect(out, collapsedGeo.button, expandedGeo.button, p);
    }

    /** Draws the button over the photo on a blurred copy of it, fading in with progress. */
    private void drawPhotoButton(Canvas canvas, float p, int tr, int br) {
        // The button fades in over 0.45 to 1; the blurred copy is built at 1/12 scale with blur
        // radius min(w, h) / 10, at least 3, so a 1200 by 800 photo gives 100 by 66 with radius 6.
        float on = range(p, 0.45f, 1);
        // Built before the early return, as soon as the photo bitmap exists, so the copy is ready
        // when the fade starts.
        if (glass == null && image.getBitmap() != null) {
            Bitmap large = image.getBitmap();
            if (large != null && !large.isRecycled()) {
                int w = Math.max(1, large.getWidth() / 12), h = Math.max(1, large.getHeight() / 12);
                // copy with mutable true gives an ARGB_8888 bitmap that stackBlurBitmap can blur
                // in place.
                glass = Bitmap.createScaledBitmap(large, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
                Utilities.stackBlurBitmap(glass, Math.max(3, Math.min(w, h) / 10));
            }
        }
        if (on <= 0 || glass == null) return;
        currentButton(rect, p);

        // The blurred copy is stretched over the whole photo rect but clipped to the strip, so the
        // blur lines up with the photo beneath it.
        if (style.button == 2) {
            // Blurred strip along the image's bottom, clipped to its rounded corners.
            canvas.save();
            clipP.rewind();
            clipP.addRoundRect(imgRect, new float[] { tr, tr, tr, tr, br, br, br, br }, Path.Direction.CW);
            canvas.clipPath(clipP);
            canvas.clipRect(rect);
            glassP.setAlpha((int) (255 * on));
            canvas.drawBitmap(glass, null, imgRect, glassP);
            fillP.setColor(0);
            // A black tint at up to 85 of 255 keeps the white text readable.
            fillP.setAlpha((int) (85 * on));
            canvas.drawRect(rect, fillP);
            canvas.restore();

            domainP.setTextSize(AndroidUtilities.dp(14));
            domainP.setColor(Color.WHITE);
            domainP.setAlpha((int) (204 * on));
            // Removes an http or https prefix and everything from the first slash, which leaves
            // the host; a missing url gives an empty string.
            String domain = ad.url != null ? ad.url.replaceFirst("^https?://", "") : "";
            int cut = domain.indexOf('/');
            if (cut > 0) domain = domain.substring(0, cut);
            // The domain gets the strip width minus the button label and padding.
            CharSequence shownDomain = TextUtils.ellipsize(domain, domainP, rect.width() - btnW - AndroidUtilities.dp(42), TextUtils.TruncateAt.END);
            canvas.drawText(shownDomain, 0, shownDomain.length(), rect.left + AndroidUtilities.dp(14), centreY(domainP, rect.centerY()), domainP);
            // The button label is right-aligned 14dp from the strip's edge.
            drawButtonLabel(canvas, rect.right - AndroidUtilities.dp(14) - btnW, rect.centerY(), Color.WHITE, on);
            return;
        }
        if (style.button == 3) {
            // Domain in its own island left of the button.
            domainP.setTextSize(AndroidUtilities.dp(13));
            // room is the space between the photo's 10dp left inset and the button island, minus
            // an 8dp gap and the island's 24dp padding.
            float room = rect.left - AndroidUtilities.dp(8) - (imgRect.left + AndroidUtilities.dp(10)) - AndroidUtilities.dp(24);
            String domain = ad.url != null ? ad.url.replaceFirst("^https?://", "") : "";
            int cut = domain.indexOf('/');
            if (cut > 0) domain = domain.substring(0, cut);
            CharSequence shownDomain = TextUtils.ellipsize(domain, domainP, Math.max(0, room), TextUtils.TruncateAt.END);
            // The domain island appears only when something survives the ellipsis; domainRect is
            // updated here for getPartAt.
            if (shownDomain.length() > 0) {
                float dw = domainP.measureText(shownDomain, 0, shownDomain.length()) + AndroidUtilities.dp(24);
                domainRect.set(imgRect.left + AndroidUtilities.dp(10), rect.top, imgRect.left + AndroidUtilities.dp(10) + dw, rect.bottom);
                drawIsland(canvas, domainRect, on);
                domainP.setColor(Color.WHITE);
                domainP.setAlpha((int) (217 * on));
                canvas.drawText(shownDomain, 0, shownDomain.length(), domainRect.left + AndroidUtilities.dp(12), centreY(domainP, domainRect.centerY()), domainP);
            } else {
                domainRect.setEmpty();
            }
            drawIsland(canvas, rect, on);
            // The label starts 16dp into the island, which is btnW + 32dp wide.
            drawButtonLabel(canvas, rect.left + AndroidUtilities.dp(16), rect.centerY(), Color.WHITE, on);
            return;
        }
        // Style 1: a single island with the label centred.
        drawIsland(canvas, rect, on);
        drawButtonLabel(canvas, rect.centerX() - btnW / 2, rect.centerY(), Color.WHITE, on);
    }

    // Rounded plate of blurred photo with a dark tint and a thin white rim.
    private void drawIsland(Canvas canvas, RectF r, float on) {
        float rr = r.height() / 2;
        canvas.save();
        clipP.rewind();
        clipP.addRoundRect(r, rr, rr, Path.Direction.CW);
        canvas.clipPath(clipP);
        glassP.setAlpha((int) (255 * on));
        // The blur is mapped onto the whole photo rect, so the clipped part matches the photo
        // beneath; imgRect must already be current.
        canvas.drawBitmap(glass, null, imgRect, glassP);
        fillP.setColor(0);
        fillP.setAlpha((int) (64 * on));
        canvas.drawRect(r, fillP);
        canvas.restore();
        // The rim is at least 1px wide and is inset by half its width so the stroke stays inside
        // the island.
        edgeP.setStrokeWidth(Math.max(1, AndroidUtilities.dp(0.66f)));
        // The colour has zero alpha; the next line gives it up to 77 of 255.
        edgeP.setColor(0xFFFFFF);
        edgeP.setAlpha((int) (on * 77));
        float s = edgeP.getStrokeWidth() / 2;
        r.inset(s, s);
        canvas.drawRoundRect(r, rr - s, rr - s, edgeP);
        // Undoes the inset, because r is the caller's rect (rect or domainRect) and is read again
        // after this call.
        r.inset(-s, -s);
    }

    /**
     * Holds the domain island from the last style-3 draw; getPartAt reads it.
     */
    private final RectF domainRect = new RectF();
    /**
     * Its text size is set per style when drawing: 14dp in the strip and 13dp in the island.
     */
    private final TextPaint domainP = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /** Draws the button text followed by the external-link icon. */
    private void drawButtonLabel(Canvas cv, float x, float cy, int color, float a) {
        btnP.setColor(color);
        int alpha = (int) (a * 255);
        btnP.setAlpha(alpha);
        cv.drawText(ad.buttonText, x, centreY(btnP, cy), btnP);
        // The icon starts 4dp after the text and is a 16dp square centred on cy.
        float end = btnP.measureText(ad.buttonText) + x + AndroidUtilities.dp(4);
        external.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        external.setAlpha(alpha);
        external.setBounds((int) end, (int) (cy - AndroidUtilities.dp(8)), (int) end + AndroidUtilities.dp(16), (int) (cy + AndroidUtilities.dp(8)));
        // Drawn four times with tiny offsets to thicken the icon.
        float off = AndroidUtilities.density * 0.05f;
        for (int k = 0; k < 4; k++) {
            cv.save();
            cv.translate(k == 0 ? -off : k == 1 ? off : 0, k == 2 ? -off : k == 3 ? off : 0);
            external.draw(cv);
            cv.restore();
        }
    }

    /**
     * The field initializer runs after super(context), so getContext is available; mutate keeps
     * this cell's colour filter and alpha from affecting other users of the drawable.
     */
    private final Drawable external = ContextCompat.getDrawable(getContext(), R.drawable.mini_external_link).mutate();

    /**
     * Registers itself through its static initializer; of stores the ad and style on the item and
     * derives its id from the ad id, so ad id 5 gives -1005.
     */
    public static class Factory extends UItem.UItemFactory<FeedAdCell> {
        static { UItem.UItemFactory.setup(new Factory()); }

        public static UItem of(FeedAd ad, Style style) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = ad;
            item.object2 = style;
            item.id = (int) -(ad.id + 1000L);
            return item;
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            FeedAdCell cell = (FeedAdCell) view;
            FeedAdCell.setNeedDivider(cell, divider);
            cell.setHost(listView instanceof FeedAdCell.Host ? (FeedAdCell.Host) listView : null);
            cell.setScrimHidden(false);
            cell.setAlpha(1f);
            cell.setCollapse(0f);
            cell.set((FeedAd) item.object, (Style) item.object2);
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            // Contents match when it is the same ad instance, with an equal style and the same
            // divider flag.
            return a.object == b.object
                && Objects.equals(a.object2, b.object2)
                && a.hideDivider == b.hideDivider;
        }

        @Override
        public FeedAdCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new FeedAdCell(context, resourcesProvider);
        }

        @Override
        public boolean equals(UItem a, UItem b) { return a.id == b.id; }
    }

    /**
     * The scrim bounds are the whole view.
     */
    @Override public void getBounds(RectF outBounds) { outBounds.set(0, 0, getWidth(), getHeight()); }
    /**
     * Invalidates the parent so it redraws after the flag changes.
     */
    @Override public void setScrimHidden(boolean hide) {
        if (scrimHidden == hide) return;
        scrimHidden = hide;
        if (getParent() instanceof View) ((View) getParent()).invalidate();
    }
    /**
     * Draws the whole view with the flag set, so the copy above the scrim has no divider.
     */
    @Override public void drawScrim(Canvas canvas, float alpha) { drawingScrim = true; draw(canvas); drawingScrim = false; }
}
