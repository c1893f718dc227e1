/*
 * Row cell for an NFT item that shows a preview image, a title and a subtitle, and can switch
 * between a list layout and a grid layout. In list mode a 46dp image sits at the left, next to a
 * vertical column holding the two texts. applyGrid switches to grid mode, where the image fills
 * the cell and the text column is hidden. onMeasure fixes the height for each mode. onDraw tints
 * an optional icon and its background shape with the theme's gray text color and draws the
 * divider. The static helpers choose an image location and look up attribute values on an nftItem.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.WebFile;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public final class NftItemCell extends FrameLayout implements Theme.Colorable {

    public final Theme.ResourcesProvider resourcesProvider;

    public final BackupImageView imageView;
    public final TextView titleView, subtitleView;

    public boolean gridMode;
    public boolean showDivider;

    public NftItemCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // FrameLayout skips onDraw by default, and the icon tinting and divider drawing in onDraw
        // depend on it running.
        setWillNotDraw(false);

        imageView = new BackupImageView(context);
        imageView.setRoundRadius(AndroidUtilities.dp(8));
        addView(imageView, LayoutHelper.createFrame(46, 46, Gravity.CENTER_VERTICAL | Gravity.LEFT, 15, 0, 0, 0));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The 71dp start margin is the 15dp image inset plus the 46dp image plus a 10dp gap, and
        // it matches where the divider starts in onDraw.
        addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 71, 0, 20, 0));

        titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setIncludeFontPadding(false);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        linearLayout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 20));

        subtitleView = new TextView(context);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setGravity(Gravity.CENTER_VERTICAL);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        linearLayout.addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 18, 0, 2, 0, 0));

        updateColors();
    }

    private void setGrid(boolean grid) {
        // gridMode starts false, which matches the list layout built in the constructor, so
        // applyGrid(cell, false) on a new cell changes nothing and repeated calls with the same
        // mode skip rebuilding.
        if (gridMode == grid)
            return;
        gridMode = grid;
        FrameLayout.LayoutParams lpImageView;
        if (grid)
            lpImageView = LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 3.33f, 4, 3.33f, 4);
        else
            lpImageView = LayoutHelper.createFrame(46, 46, Gravity.CENTER_VERTICAL | Gravity.LEFT, 15, 0, 0, 0);
        imageView.setLayoutParams(lpImageView);
        imageView.setRoundRadius(AndroidUtilities.dp(grid ? 11 : 8));
        ((View) titleView.getParent()).setVisibility(grid ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is forced to an exact size, so an AT_MOST spec of 300px becomes exactly 300px.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        // The height ignores the parent's spec: 58dp in list mode, 112dp in grid mode.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(gridMode ? 112 : 58), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * These fields are set from outside the class, and onDraw tints them only when both are
     * non-null.
     */
    public Drawable iconDrawable;
    public ShapeDrawable backgroundShape;
    public int lastColor;

    @Override
    public void onDraw(@NonNull Canvas c) {
        super.onDraw(c);
        if (iconDrawable != null && backgroundShape != null) {
            int color = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
            // lastColor caches the applied tint, so filters are rebuilt only when the theme color
            // differs from the last one drawn.
            if (color != lastColor) {
                lastColor = color;
                iconDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                // The background gets the same color at a tenth of its alpha, so 255 becomes about
                // 25.
                Theme.setDrawableColor(backgroundShape, Theme.multAlpha(color, 0.1f));
                if (imageView != null)
                    imageView.invalidate();
            }
        }
        // The divider is a 1px line along the bottom edge. In LTR it runs from 71dp to the right
        // edge; in RTL it runs from the left edge to 71dp short of the right edge.
        if (showDivider)
            c.drawRect(LocaleController.isRTL ? 0 : AndroidUtilities.dp(71), getHeight() - 1, getWidth() - (LocaleController.isRTL ? AndroidUtilities.dp(71) : 0), getHeight(), Theme.dividerPaint);
    }

    @Override
    public void addColorKeys(HashSet<Integer> out) {
        // These are the two keys that updateColors reads for the title and subtitle.
        out.add(Theme.key_windowBackgroundWhiteBlackText);
        out.add(Theme.key_windowBackgroundWhiteGrayText2);
    }

    @Override
    public void updateColors() {
        setBackgroundColor(0);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
    }

    @Nullable
    public static ImageLocation getPreviewImage(@NonNull TL_wallet.nftItem item, boolean small) {
        TLRPC.WebDocument webDocument;
        // Order of choice: when small is requested and image_small exists, use it; otherwise use
        // image; if image is also null, fall back to image_small. For example, small=false with
        // only image_small set still returns image_small.
        if (small && item.image_small != null)
            webDocument = item.image_small;
        else if (item.image != null)
            webDocument = item.image;
        else
            webDocument = item.image_small;
        if (webDocument == null)
            return null;
        return ImageLocation.getForWebFile(WebFile.createWithWebDocument(webDocument));
    }

    @Nullable
    public static String findAttributeValue(@NonNull TL_wallet.nftItem item, String tr) {
        // This is a linear scan that returns the first match. TextUtils.equals counts two nulls as
        // equal, so a null tr matches an attribute whose trait_type is null.
        for (TL_wallet.nftAttribute a : item.attributes) {
            if (TextUtils.equals(a.trait_type, tr))
                return a.value;
        }
        return null;
    }

    /**
     * This is the public entry point to the private setGrid.
     */
    public static void applyGrid(@NonNull NftItemCell cell, boolean grid) {
        cell.setGrid(grid);
    }

}
