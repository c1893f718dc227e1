/*
 * Draws rounded backgrounds behind runs of section items in a RecyclerListView. onDraw fills the
 * list background and the section rectangles in one of three ways, chosen by drawBackground and
 * drawingMode: direct canvas calls, a single batched drawVertices call, or the supplied
 * SectionBackgroundDrawer. onDrawOver then rounds the square section corners by stamping quadrants
 * of a cached bitmap, which holds the background color with a transparent circle cut out. While
 * the list animates, sections are grouped by overlapping vertical spans rather than by adjacency.
 * The groups recorded during the background pass drive the corner pass, so onDraw must run before
 * onDrawOver in a frame. Forced sections, given by the parent as packed position ranges, are drawn
 * as one block each, and capture() replays the section pass as rounded rectangles for blur
 * capture.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.SectionBackgroundDrawer;
import org.telegram.messenger.SectionPredicate;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;

/**
 * Rects, paints and growable arrays are reused across frames, and both drawing callbacks return
 * early unless the RecyclerView they get is the parent given here.
 */
public class BitmapSectionsItemDecoration extends RecyclerView.ItemDecoration implements IBlur3Capture {

    /**
     * Filtering matters because corner quadrants are scaled down into smaller squares while
     * corners fade.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Gets the corner bitmap shader in ensureBitmaps and textures the corner quads in vertex mode.
     */
    private final Paint cornerVerticesPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Paint sectionPaint = new Paint();
    /**
     * Set to opaque white in the constructor; the rect colors come from the per-vertex colors.
     */
    private final Paint verticesPaint = new Paint();

    private final RecyclerListView parent;
    private final SectionPredicate isSectionView;
    private final SectionPredicate isViewTypeSection;
    /**
     * Horizontal inset of sections inside the parent's padding, also used as the top and bottom
     * offset of the first and last items.
     */
    private final int padding;
    private final float radius;
    private final SectionBackgroundDrawer drawSectionBackground;

    private final boolean enableTopPadding;
    private final RectF backgroundRect = new RectF();
    private final Rect cornerSrc = new Rect();
    private final RectF cornerDst = new RectF();

    /**
     * Pairs of (start, end) vertical spans covered by sections, rebuilt on each draw;
     * opaqueIntervalsCount counts floats, not pairs.
     */
    private float[] opaqueIntervals = new float[32];
    private int opaqueIntervalsCount;
    private boolean drawBackground;
    /**
     * True only while SECTION_COLOR_BACKGROUND mode draws its sections, so fully opaque section
     * rects are skipped.
     */
    private boolean sectionColorBackgroundDrawn;
    /**
     * True only inside capture(), where drawSectionRect switches to rounded rects in the section
     * color.
     */
    private boolean capturingSections;

    private Bitmap cornerBitmap;
    private BitmapShader cornerBitmapShader;
    private int bitmapSize;
    /**
     * -1 matches no real radius, so ensureBitmaps rebuilds after a color change has cleared the
     * bitmap.
     */
    private float bitmapRadius = -1f;

    /**
     * A rect is four vertices: eight x/y floats, four colors, and six indices forming two
     * triangles.
     */
    private static final int VERTEX_FLOATS_PER_RECT = 8;
    private static final int VERTEX_COLORS_PER_RECT = 4;
    private static final int VERTEX_INDICES_PER_RECT = 6;

    /**
     * Initial room for 16 rects; the arrays double on demand and are kept across frames.
     */
    private float[] vertices = new float[VERTEX_FLOATS_PER_RECT * 16];
    private int[] vertexColors = new int[VERTEX_COLORS_PER_RECT * 16];
    private short[] vertexIndices = new short[VERTEX_INDICES_PER_RECT * 16];
    private int verticesCount;
    private int vertexColorsCount;
    private int vertexIndicesCount;
    private boolean collectingVertices;

    /**
     * cornerTexs runs parallel to cornerVertices and holds texture coordinates in corner-bitmap
     * pixels.
     */
    private float[] cornerVertices = new float[VERTEX_FLOATS_PER_RECT * 16];
    private float[] cornerTexs = new float[VERTEX_FLOATS_PER_RECT * 16];
    private short[] cornerIndices = new short[VERTEX_INDICES_PER_RECT * 16];
    private int cornerVerticesCount;
    private int cornerIndicesCount;
    private boolean collectingCornerVertices;
    private RecyclerListView.SectionsDrawingMode drawingMode;
    /**
     * Triples (top, bottom, alpha), one per animated section item; 48 floats hold 16 triples.
     */
    private float[] animatedSections = new float[48];
    private int animatedSectionsCount;
    /**
     * Largest gap in pixels between a section's top and the running group bottom that still joins
     * them into one animated group.
     */
    private static final float ANIMATED_SECTION_CONNECT_TOLERANCE = 1.5f;
    private static final float OPAQUE_BACKGROUND_OVERLAP = 1f;
    /**
     * Quads (top, bottom, topAlpha, bottomAlpha), one per drawn animated group, read by
     * drawAnimatedCorners during onDrawOver.
     */
    private float[] animatedGroups = new float[32];
    private int animatedGroupsCount;

    public BitmapSectionsItemDecoration(
            RecyclerListView parent,
            SectionPredicate isSectionView,
            final SectionPredicate isViewTypeSection,
            int padding,
            float radius,
            SectionBackgroundDrawer drawSectionBackground,
            boolean enableTopPadding,
            boolean drawBackground,
            RecyclerListView.SectionsDrawingMode drawingMode
    ) {
        this.parent = parent;
        this.isSectionView = isSectionView;
        this.isViewTypeSection = isViewTypeSection;
        this.padding = padding;
        this.radius = radius;
        this.drawSectionBackground = drawSectionBackground;
        this.enableTopPadding = enableTopPadding;
        this.drawBackground = drawBackground;
        this.drawingMode = drawingMode;
        verticesPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Returns false for out-of-range positions or when there is no adapter. A laid-out view is
     * tested with the view predicate, and any other position with the adapter's view type, so
     * off-screen neighbours still count. Positions inside forced sections never count.
     */
    private boolean isSectionPosition(int pos) {
        final RecyclerView.Adapter adapter = parent.getAdapter();
        if (pos < 0 || adapter == null || pos >= adapter.getItemCount()) return false;

        final View view = parent.findViewByPosition(pos);
        if (view != null) {
            return isSectionItem(view) && !parent.isInsideForcedSection(pos);
        }

        return isViewTypeSection.test(adapter.getItemViewType(pos)) && !parent.isInsideForcedSection(pos);
    }

    // corner: bit 0 selects the right column of the corner bitmap, values >= 2 the bottom row
    private void drawCorner(Canvas canvas, int corner, float l, float t, float r, float b) {
        final int srcL, srcT;
        if ((corner & 1) == 0) {
            srcL = 0;
        } else {
            srcL = bitmapSize;
        }
        if (corner >= 2) {
            srcT = bitmapSize;
        } else {
            srcT = 0;
        }
        // In vertex mode the quad is queued with its bitmap source rectangle as texture
        // coordinates and drawn later by flushCornerVertices.
        if (collectingCornerVertices) {
            addCornerVertices(l, t, r, b, srcL, srcT, srcL + bitmapSize, srcT + bitmapSize);
            return;
        }
        cornerSrc.set(srcL, srcT, srcL + bitmapSize, srcT + bitmapSize);
        cornerDst.set(l, t, r, b);
        canvas.drawBitmap(cornerBitmap, cornerSrc, cornerDst, bitmapPaint);
    }

    /**
     * Stamps both bottom corner masks with their bottom edge at b. The squares shrink with alpha
     * but still sample the whole quadrant: with bitmapSize 12 and alpha 0.5 each corner is a 6x6
     * square from b-6 to b, so the rounding fades by shrinking.
     */
    private void drawBottomCorners(Canvas canvas, float l, float r, float b, float alpha) {
        if (alpha <= 0f) return;
        final float h = bitmapSize * Math.min(1f, alpha);
        final float t = b - h;
        drawCorner(canvas, 2, l, t, l + h, b);
        drawCorner(canvas, 3, r - h, t, r, b);
    }

    /**
     * Mirror of drawBottomCorners: the squares hang down from t and use the top-left and top-right
     * quadrants.
     */
    private void drawTopCorners(Canvas canvas, float l, float r, float t, float alpha) {
        if (alpha <= 0f) return;
        final float h = bitmapSize * Math.min(1f, alpha);
        final float b = t + h;
        drawCorner(canvas, 0, l, t, l + h, b);
        drawCorner(canvas, 1, r - h, t, r, b);
    }

    /**
     * True when a child flagged as having section content above its top sits within 1px of top.
     * Such a top continues a section, so the animated pass leaves its corners square.
     */
    private boolean isTopWithContentAbove(float top) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            final View child = parent.getChildAt(i);
            if (!RecyclerListView.hasSectionContentAboveTop(child)) continue;
            if (Math.abs(RecyclerListView.top(child) - top) < 1f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends one group quad, doubling the array when four more floats would not fit.
     */
    private void addAnimatedGroup(float top, float bottom, float topAlpha, float bottomAlpha) {
        if (animatedGroupsCount + 4 > animatedGroups.length) {
            final float[] newGroups = new float[animatedGroups.length * 2];
            System.arraycopy(animatedGroups, 0, newGroups, 0, animatedGroupsCount);
            animatedGroups = newGroups;
        }
        animatedGroups[animatedGroupsCount++] = top;
        animatedGroups[animatedGroupsCount++] = bottom;
        animatedGroups[animatedGroupsCount++] = topAlpha;
        animatedGroups[animatedGroupsCount++] = bottomAlpha;
    }

    /**
     * Groups arrive in ascending order because the sections were sorted by top before grouping.
     * Corner alpha fades when neighbouring groups nearly touch. fadeHeight is a fifth of radius,
     * so with radius 20 it is 4: a 2px gap to the previous group's bottom caps topAlpha at 0.5, a
     * gap of 4 or more leaves it unchanged, and a negative gap gives 0.
     */
    private void drawAnimatedCorners(Canvas canvas) {
        final float l = parent.getPaddingLeft() + padding;
        final float r = parent.getWidth() - parent.getPaddingRight() - padding;
        final float fadeHeight = radius * 0.2f;
        for (int i = 0; i < animatedGroupsCount; i += 4) {
            final float top = animatedGroups[i];
            final float bottom = animatedGroups[i + 1];
            float topAlpha = animatedGroups[i + 2];
            float bottomAlpha = animatedGroups[i + 3];
            if (fadeHeight > 0f && i > 0) {
                // animatedGroups[i - 3] is the previous group's bottom.
                topAlpha = Math.min(topAlpha, Math.max(0f, Math.min(1f, (top - animatedGroups[i - 3]) / fadeHeight)));
            }
            if (fadeHeight > 0f && i + 4 < animatedGroupsCount) {
                // animatedGroups[i + 4] is the next group's top.
                bottomAlpha = Math.min(bottomAlpha, Math.max(0f, Math.min(1f, (animatedGroups[i + 4] - bottom) / fadeHeight)));
            }
            if (!isTopWithContentAbove(top)) {
                drawTopCorners(canvas, l, r, top, topAlpha);
            }
            drawBottomCorners(canvas, l, r, bottom, bottomAlpha);
        }
    }

    /**
     * Appends a (top, bottom, alpha) triple, doubling the array when needed.
     */
    private void addAnimatedSection(float top, float bottom, float alpha) {
        if (animatedSectionsCount + 3 > animatedSections.length) {
            final float[] newSections = new float[animatedSections.length * 2];
            System.arraycopy(animatedSections, 0, newSections, 0, animatedSectionsCount);
            animatedSections = newSections;
        }
        animatedSections[animatedSectionsCount++] = top;
        animatedSections[animatedSectionsCount++] = bottom;
        animatedSections[animatedSectionsCount++] = alpha;
    }

    /**
     * Insertion sort of the triples by top that moves whole triples. Because the comparison is
     * strict, equal tops keep their order.
     */
    private void sortAnimatedSections() {
        for (int i = 3; i < animatedSectionsCount; i += 3) {
            final float top = animatedSections[i];
            final float bottom = animatedSections[i + 1];
            final float alpha = animatedSections[i + 2];
            int j = i - 3;
            while (j >= 0 && animatedSections[j] > top) {
                animatedSections[j + 3] = animatedSections[j];
                animatedSections[j + 4] = animatedSections[j + 1];
                animatedSections[j + 5] = animatedSections[j + 2];
                j -= 3;
            }
            animatedSections[j + 3] = top;
            animatedSections[j + 4] = bottom;
            animatedSections[j + 5] = alpha;
        }
    }

    /**
     * Draws one background for the triples in [fromIndex, toIndex) and records it for the corner
     * pass. If no item has alpha 0.99 or more, the group spans the union of its items at the
     * highest alpha. A group whose best alpha is under 0.001 is skipped.
     */
    private void drawAnimatedSectionGroup(Canvas canvas, int fromIndex, int toIndex) {
        float minTop = Float.MAX_VALUE, maxBottom = -Float.MAX_VALUE;
        float solidTop = Float.MAX_VALUE, solidBottom = -Float.MAX_VALUE;
        float alpha = 0f;
        for (int i = fromIndex; i < toIndex; i += 3) {
            final float top = animatedSections[i];
            final float bottom = animatedSections[i + 1];
            final float a = animatedSections[i + 2];
            minTop = Math.min(minTop, top);
            maxBottom = Math.max(maxBottom, bottom);
            alpha = Math.max(alpha, a);
            if (a >= 0.99f) {
                solidTop = Math.min(solidTop, top);
                solidBottom = Math.max(solidBottom, bottom);
            }
        }
        if (alpha < 0.001f) {
            return;
        }
        if (solidTop != Float.MAX_VALUE) {
            // extend the fully opaque part by the fading parts, scaled by their alpha
            float before = 0f, after = 0f;
            for (int i = fromIndex; i < toIndex; i += 3) {
                final float top = animatedSections[i];
                final float bottom = animatedSections[i + 1];
                final float a = animatedSections[i + 2];
                if (a >= 0.99f) continue;
                if (top < solidTop) before = Math.max(before, (solidTop - top) * a);
                if (bottom > solidBottom) after = Math.max(after, (bottom - solidBottom) * a);
            }
            // For a solid part 100..200 and a fading item 200..260 at alpha 0.5, after is 30, so
            // the group becomes 100..230 at alpha 1.
            minTop = solidTop - before;
            maxBottom = solidBottom + after;
            alpha = 1f;
        }
        // Skips a group with no height, such as a lone zero-height item.
        if (maxBottom <= minTop) {
            return;
        }
        backgroundRect.set(
                parent.getPaddingLeft() + padding,
                minTop,
                parent.getWidth() - parent.getPaddingRight() - padding,
                maxBottom
        );
        drawSectionRect(canvas, backgroundRect, alpha);
        // Both corner alphas start equal; drawAnimatedCorners lowers them for each neighbouring
        // gap.
        addAnimatedGroup(minTop, maxBottom, alpha, alpha);
    }

    /**
     * Rebuilds the triples from the visible section children, then splits the sorted list into
     * groups and draws each group. Both arrays are reset here, so the last call (onDraw or
     * capture) decides what the next corner pass sees.
     */
    private void drawAnimatingSectionsBackgrounds(Canvas canvas) {
        animatedSectionsCount = 0;
        animatedGroupsCount = 0;
        for (int i = 0; i < parent.getChildCount(); ++i) {
            final View child = parent.getChildAt(i);
            if (child == parent.getEmptyView()) continue;
            if (child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0f) continue;
            if (!isSectionItem(child)) continue;
            float cTop = RecyclerListView.top(child), cBottom = RecyclerListView.bottom(child);
            final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            // Removed children that are fading out still take part, so their background fades with
            // them.
            if (holder != null && holder.isRemoved() && child.getAlpha() < 1f) {
                if (holder.mOldCompoundPosition >= 0) {
                    // clip a fading removed item at the section item that takes its place below
                    int nextPosition = (int) Math.ceil(holder.mOldCompoundPosition / 1000.0) + 1;
                    View other = parent.findViewByPosition(nextPosition);
                    if (other != null && cBottom > other.getY() && isSectionItem(other)) {
                        final RecyclerView.ViewHolder otherHolder = parent.getChildViewHolder(other);
                        if (otherHolder != null && !otherHolder.isRemoved()) {
                            // The top moves up one pixel and the bottom stops at the replacing
                            // item's top; if that leaves an inverted span, the item is dropped.
                            cTop -= 1f;
                            cBottom = other.getY();
                            if (cBottom < cTop) {
                                continue;
                            }
                        }
                    }
                }
            } else if (parent.isInsideForcedSection(parent.getChildAdapterPosition(child))) {
                // Live children inside a forced section are left to the forced-section pass;
                // removed fading ones are not checked and fall through.
                continue;
            }
            addAnimatedSection(cTop, cBottom, child.getAlpha());
        }
        sortAnimatedSections();
        // Groups chain while the next top lies within 1.5px of the running bottom: A 0..100, B
        // 101..150 and C 160..200 give the groups {A, B} and {C}.
        int groupStart = 0;
        while (groupStart < animatedSectionsCount) {
            float groupBottom = animatedSections[groupStart + 1];
            int groupEnd = groupStart + 3;
            while (groupEnd < animatedSectionsCount && animatedSections[groupEnd] <= groupBottom + ANIMATED_SECTION_CONNECT_TOLERANCE) {
                groupBottom = Math.max(groupBottom, animatedSections[groupEnd + 1]);
                groupEnd += 3;
            }
            drawAnimatedSectionGroup(canvas, groupStart, groupEnd);
            groupStart = groupEnd;
        }
    }

    /**
     * Walks the children in layout order and draws one background per run of consecutive visible
     * section children. last holds the run's first child and lastFirst its latest child. Any
     * skipped child ends the run. drawSectionBackground ignores a null run, so several skipped
     * children in a row draw nothing.
     */
    private void drawStableSectionsBackgrounds(Canvas canvas) {
        View last = null, lastFirst = null;
        int lastI = -1, lastIFirst = -1;
        for (int i = 0; i < parent.getChildCount(); ++i) {
            final View child = parent.getChildAt(i);
            if (child == parent.getEmptyView() || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0f || !isSectionItem(child) || parent.isInsideForcedSection(parent.getChildAdapterPosition(child))) {
                drawSectionBackground(canvas, last, lastFirst, hasAbove(last, lastI), hasBelow(lastFirst, lastIFirst));
                lastI = -1;
                lastIFirst = -1;
                last = null;
                lastFirst = null;
                continue;
            }

            // An alpha jump above 0.1 between neighbours splits the run, so items that fade
            // differently get separate backgrounds.
            if (lastFirst != null && Math.abs(lastFirst.getAlpha() - child.getAlpha()) > 0.1f) {
                drawSectionBackground(canvas, last, lastFirst, hasAbove(last, lastI), hasBelow(lastFirst, lastIFirst));
                last = lastFirst = null;
                lastI = lastIFirst = -1;
            }

            if (last == null) {
                last = child;
                lastI = i;
            }
            lastFirst = child;
            lastIFirst = i;
        }
        // Flushes the run still open after the last child.
        drawSectionBackground(canvas, last, lastFirst, hasAbove(last, lastI), hasBelow(lastFirst, lastIFirst));
    }

    /**
     * Chooses the animated or stable pass. Forced sections are then drawn after it, each as one
     * opaque block spanning its laid-out children.
     */
    private void drawSectionsBackgrounds(Canvas canvas) {
        if (parent.isAnimating()) {
            drawAnimatingSectionsBackgrounds(canvas);
        } else {
            drawStableSectionsBackgrounds(canvas);
        }

        if (parent.forcedSections != null) {
            for (int i = 0; i < parent.forcedSections.size(); ++i) {
                // first adapter position in the high 32 bits, last one in the low 32 bits
                final long section = parent.forcedSections.get(i);
                final int from = (int) (section >> 32), to = (int) section;

                // Starting outside the visible range means a forced section with no laid-out child
                // ends with minTop >= maxBottom and is skipped.
                float minTop = parent.getHeight() + radius, maxBottom = -radius;
                for (int childIndex = 0; childIndex < parent.getChildCount(); ++childIndex) {
                    final View child = parent.getChildAt(childIndex);
                    final int position = parent.getChildAdapterPosition(child);
                    if (position >= from && position <= to) {
                        minTop = Math.min(minTop, RecyclerListView.top(child));
                        maxBottom = Math.max(maxBottom, RecyclerListView.bottom(child));
                    }
                }

                if (minTop >= maxBottom) continue;
                backgroundRect.set(parent.getPaddingLeft() + padding, minTop, parent.getWidth() - parent.getPaddingRight() - padding, maxBottom);
                drawSectionRect(canvas, backgroundRect, 1f);
            }
        }
    }

    /**
     * Forced sections always get full-alpha corners. The view at the first position gets top
     * corners unless it has section content above, and the view at the last position gets bottom
     * corners. An end that is not laid out gets none.
     */
    private void drawForcedSectionsCorners(Canvas canvas) {
        if (parent.forcedSections != null) {
            for (int i = 0; i < parent.forcedSections.size(); ++i) {
                final long section = parent.forcedSections.get(i);
                final View topView = parent.findViewByPosition((int) (section >> 32));
                final View bottomView = parent.findViewByPosition((int) section);
                if (topView != null && !RecyclerListView.hasSectionContentAboveTop(topView)) {
                    drawTopCorners(canvas, topView.getX(), topView.getX() + topView.getWidth(), RecyclerListView.top(topView), 1f);
                }
                if (bottomView != null) {
                    drawBottomCorners(canvas, bottomView.getX(), bottomView.getX() + bottomView.getWidth(), RecyclerListView.bottom(bottomView), 1f);
                }
            }
        }
    }

    /**
     * Rebuilds the corner mask only when the radius, its pixel size or the background color has
     * changed. The size is ceil(radius) with a minimum of 1, so radius 10.5 gives an 11px
     * quadrant, a 22x22 bitmap and a circle of radius 10.5 centred at (11, 11).
     */
    private void ensureBitmaps() {
        final int newBitmapSize = Math.max(1, (int) Math.ceil(radius));
        if (cornerBitmap != null && bitmapSize == newBitmapSize && bitmapRadius == radius) {
            return;
        }
        bitmapSize = newBitmapSize;
        bitmapRadius = radius;

        // background color with a transparent circle cut out; each quadrant is one corner
        cornerBitmap = Bitmap.createBitmap(bitmapSize * 2, bitmapSize * 2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(cornerBitmap);
        canvas.drawColor(backgroundPaint.getColor());

        final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR punches out the circle, so each quadrant keeps background color only outside its
        // quarter of the circle.
        canvas.drawCircle(bitmapSize, bitmapSize, radius, cornerPaint);

        // The shader lets flushCornerVertices sample the same mask through texture coordinates.
        cornerBitmapShader = new BitmapShader(cornerBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        cornerVerticesPaint.setShader(cornerBitmapShader);
    }

    /**
     * Picks up the parent's current background color. On a change it drops the mask so
     * ensureBitmaps repaints it in the new color.
     */
    private void updateBackgroundColor() {
        final int backgroundColor = parent.getSectionsBackgroundColorForDecoration();
        if (backgroundPaint.getColor() == backgroundColor) return;
        backgroundPaint.setColor(backgroundColor);
        cornerBitmap = null;
        cornerBitmapShader = null;
        bitmapRadius = -1f;
    }

    /**
     * Gathers the vertical spans covered by section items. Children not drawn by the section pass
     * are left out: hidden ones, removed ones fading during animation, and forced-section members.
     * Each forced section then adds one span over its laid-out children.
     */
    private void collectOpaqueIntervals(float height) {
        opaqueIntervalsCount = 0;
        for (int i = 0; i < parent.getChildCount(); ++i) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            if (
                child == parent.getEmptyView() ||
                child.getVisibility() != View.VISIBLE ||
                child.getAlpha() <= 0f ||
                parent.isAnimating() &&
                holder != null &&
                holder.isRemoved() &&
                child.getAlpha() < 1f
            ) continue;
            if (!isSectionItem(child) || parent.isInsideForcedSection(position)) {
                continue;
            }
            float top = RecyclerListView.top(child);
            float bottom = RecyclerListView.bottom(child);
            // For this view type the bottom info margin is excluded from the span.
            if (child instanceof JoinToSendSettingsView) {
                bottom -= ((JoinToSendSettingsView) child).getBottomInfoMargin();
            }
            // When padding applies to sections, spans are clamped to the padded area.
            if (parent.applyPaddingToSections) {
                top = Math.max(parent.getPaddingTop(), top);
                bottom = Math.min(height - parent.getPaddingBottom(), bottom);
            }
            addOpaqueInterval(top, bottom);
        }

        if (parent.forcedSections != null) {
            for (int i = 0; i < parent.forcedSections.size(); ++i) {
                final long range = parent.forcedSections.get(i);
                final int from = (int) (range >> 32), to = (int) range;
                // minT = height and maxB = 0 turn a forced section with no laid-out child into an
                // empty span, which addOpaqueInterval drops.
                float minT = height, maxB = 0f;
                for (int j = 0; j < parent.getChildCount(); ++j) {
                    final View child = parent.getChildAt(j);
                    final int position = parent.getChildAdapterPosition(child);
                    if (position >= from && position <= to) {
                        minT = Math.min(minT, RecyclerListView.top(child));
                        maxB = Math.max(maxB, RecyclerListView.bottom(child));
                    }
                }
                addOpaqueInterval(minT, maxB);
            }
        }
    }

    /**
     * Ignores empty or inverted spans and doubles the array when a pair would not fit.
     */
    private void addOpaqueInterval(float start, float end) {
        if (end <= start) return;
        if (opaqueIntervalsCount + 2 > opaqueIntervals.length) {
            final float[] newIntervals = new float[opaqueIntervals.length * 2];
            System.arraycopy(opaqueIntervals, 0, newIntervals, 0, opaqueIntervalsCount);
            opaqueIntervals = newIntervals;
        }
        opaqueIntervals[opaqueIntervalsCount++] = start;
        opaqueIntervals[opaqueIntervalsCount++] = end;
    }

    /**
     * Insertion sort of the (start, end) pairs by start.
     */
    private void sortOpaqueIntervals() {
        for (int i = 2; i < opaqueIntervalsCount; i += 2) {
            final float start = opaqueIntervals[i];
            final float end = opaqueIntervals[i + 1];
            int j = i - 2;
            while (j >= 0 && opaqueIntervals[j] > start) {
                opaqueIntervals[j + 2] = opaqueIntervals[j];
                opaqueIntervals[j + 3] = opaqueIntervals[j + 1];
                j -= 2;
            }
            opaqueIntervals[j + 2] = start;
            opaqueIntervals[j + 3] = end;
        }
    }

    /**
     * Clamps the spans to [0, height], drops empty ones and merges in place; out never passes i,
     * so reads stay ahead of writes. A span joins the previous one when its start is within
     * overlap of that end. With overlap 1, [0, 50] and [50.5, 80] become [0, 80], while [0, 50]
     * and [52, 80] stay apart.
     */
    private void mergeOpaqueIntervals(float height, float overlap) {
        int out = 0;
        for (int i = 0; i < opaqueIntervalsCount; i += 2) {
            final float start = Math.max(0f, opaqueIntervals[i]);
            final float end = Math.min(height, opaqueIntervals[i + 1]);
            if (end <= start) continue;
            if (out > 0 && start <= opaqueIntervals[out - 1] + overlap) {
                opaqueIntervals[out - 1] = Math.max(opaqueIntervals[out - 1], end);
            } else {
                opaqueIntervals[out++] = start;
                opaqueIntervals[out++] = end;
            }
        }
        opaqueIntervalsCount = out;
    }

    /**
     * Skips empty rects. In vertex mode it queues a quad in background color instead of drawing.
     */
    private void drawBackgroundRect(Canvas canvas, float l, float t, float r, float b) {
        if (r <= l || b <= t) return;
        if (collectingVertices) {
            addVerticesRect(l, t, r, b, backgroundPaint.getColor());
            return;
        }
        canvas.drawRect(l, t, r, b, backgroundPaint);
    }

    // fills the background everywhere except the section areas
    private void drawOpaqueBackground(Canvas canvas, float overlap) {
        final float width = parent.getWidth(), height = parent.getHeight();
        // l0 and r0 are the section column edges clamped into the view; when no column is left,
        // the whole view is background.
        final float l0 = Math.max(0f, Math.min(width, parent.getPaddingLeft() + padding));
        final float r0 = Math.max(l0, Math.min(width, width - parent.getPaddingRight() - padding));
        if (l0 >= r0) {
            drawBackgroundRect(canvas, 0f, 0f, width, height);
            return;
        }

        collectOpaqueIntervals(height);
        sortOpaqueIntervals();
        mergeOpaqueIntervals(height, overlap);
        if (opaqueIntervalsCount == 0) {
            drawBackgroundRect(canvas, 0f, 0f, width, height);
            return;
        }

        // After merging, index 0 holds the topmost start and the last entry the lowest end.
        final float minSection = opaqueIntervals[0];
        final float maxSection = opaqueIntervals[opaqueIntervalsCount - 1];
        // Fills above the first span and below the last, each reaching overlap pixels into the
        // span.
        if (minSection > 0f) {
            drawBackgroundRect(canvas, 0f, 0f, width, Math.min(height, minSection + overlap));
        }
        if (maxSection < height) {
            drawBackgroundRect(canvas, 0f, Math.max(0f, maxSection - overlap), width, height);
        }
        // Between those, the side margins left of l0 and right of r0 are filled.
        final float t = minSection > 0f ? minSection : 0f;
        final float b = maxSection < height ? maxSection : height;
        if (b > t) {
            drawBackgroundRect(canvas, 0f, t, Math.min(width, l0 + overlap), b);
            drawBackgroundRect(canvas, Math.max(0f, r0 - overlap), t, width, b);
        }
        // Gaps between consecutive merged spans are filled only across the section column, widened
        // by overlap at both ends. For spans [0, 100] and [140, 300] with overlap 1, y 99..141 is
        // filled between l0 and r0.
        for (int i = 2; i < opaqueIntervalsCount; i += 2) {
            final float end = opaqueIntervals[i - 1];
            final float start = opaqueIntervals[i];
            if (start > end) {
                drawBackgroundRect(canvas, l0, Math.max(0f, end - overlap), r0, Math.min(height, start + overlap));
            }
        }
    }

    /**
     * Capture draws a rounded rect in the section color with its alpha scaled, since no corner
     * overlay runs then. With drawBackground the color is blended over the background color.
     * Otherwise drawing goes to the supplied drawer.
     */
    private void drawSectionRect(Canvas canvas, RectF rect, float alpha) {
        if (capturingSections) {
            final int color = parent.getSectionColorForDecoration();
            final float alpha255 = Color.alpha(color);
            final int overlayColor = Math.round(alpha255 * Math.max(0f, Math.min(1f, alpha)));
            sectionPaint.setColor(ColorUtils.setAlphaComponent(color, overlayColor));
            canvas.drawRoundRect(rect, radius, radius, sectionPaint);
        } else if (drawBackground) {
            sectionPaint.setColor(getSectionColor(alpha));
            // When the whole view was already filled in the section color, only translucent
            // sections still need painting.
            if (sectionColorBackgroundDrawn && alpha >= 1f) return;
            if (collectingVertices) {
                addVerticesRect(rect.left, rect.top, rect.right, rect.bottom, sectionPaint.getColor());
            } else {
                canvas.drawRect(rect, sectionPaint);
            }
        } else {
            drawSectionBackground.draw(canvas, rect, 0f, 0f, alpha);
        }
    }

    /**
     * Scales the section color's own alpha by alpha and composites the result over the background
     * color. A section alpha of 200 at alpha 0.5 becomes 100 before blending.
     */
    private int getSectionColor(float alpha) {
        final int color = parent.getSectionColorForDecoration();
        final float alpha255 = Color.alpha(color);
        final int overlayColor = Math.round(alpha255 * Math.max(0f, Math.min(1f, alpha)));
        final int overlaidColor = ColorUtils.setAlphaComponent(color, overlayColor);
        return ColorUtils.compositeColors(overlaidColor, backgroundPaint.getColor());
    }

    /**
     * Tells whether a run ending at this child continues below the screen. Only the last child
     * qualifies, and the adapter item after it must be a section view type. A null view or the
     * final adapter item gives false.
     */
    private boolean hasBelow(View view, int index) {
        if (view == null || index < parent.getChildCount() - 1) return false;
        final RecyclerView.Adapter adapter = parent.getAdapter();
        final int position = parent.getChildAdapterPosition(view);
        if (adapter == null || position < 0 || position >= adapter.getItemCount() - 1) return false;
        return isViewTypeSection.test(adapter.getItemViewType(position + 1));
    }

    /**
     * Mirror of hasBelow for the first child and the item before it; position 0 gives false.
     */
    private boolean hasAbove(View view, int index) {
        if (view == null || index > 0) return false;
        final RecyclerView.Adapter adapter = parent.getAdapter();
        final int position = parent.getChildAdapterPosition(view);
        if (adapter == null || position <= 0) return false;
        return isViewTypeSection.test(adapter.getItemViewType(position - 1));
    }

    /**
     * A run that continues off screen is stretched by radius at that end, so its rounded ends fall
     * outside the view. The top is clamped to the padded top, or to radius plus the sections
     * overscan above the view. The bottom is clamped to the padded bottom, or to radius below the
     * view: height 1000 and radius 16 clamp at 1016. The run's alpha comes from its first child.
     */
    private void drawSectionBackground(Canvas canvas, View first, View last, boolean hasAbove, boolean hasBelow) {
        if (first == null || last == null) return;
        float top = RecyclerListView.top(first);
        final float defaultSectionTop = parent.applyPaddingToSections ? parent.getPaddingTop() : -radius - parent.getSectionsOverscanTop();

        float bottom = RecyclerListView.bottom(last);
        final float defaultSectionBottom = parent.applyPaddingToSections ? parent.getPaddingBottom() : -radius;
        final float bottomCut = last instanceof JoinToSendSettingsView ? ((JoinToSendSettingsView) last).getBottomInfoMargin() : 0;

        backgroundRect.set(
                first.getLeft(),
                Math.max(
                        defaultSectionTop,
                        top - (hasAbove ? radius : 0)
                ),
                first.getRight(),
                Math.min(
                        parent.getHeight() - defaultSectionBottom,
                        bottom + (hasBelow ? radius : 0) - bottomCut
                )
        );
        // Clamping can invert the rect when the run lies wholly outside the allowed range.
        if (backgroundRect.bottom < backgroundRect.top) return;
        drawSectionRect(canvas, backgroundRect, first.getAlpha());
    }

    public boolean isSectionItem(View view) {
        return isSectionView.test(view);
    }

    /**
     * Setting a new value forces the decorations and the list to redraw; an equal value is
     * ignored.
     */
    public void setDrawBackground(boolean drawBackground) {
        if (this.drawBackground == drawBackground) return;
        this.drawBackground = drawBackground;
        parent.invalidateItemDecorations();
        parent.invalidate();
    }

    public void setDrawingMode(RecyclerListView.SectionsDrawingMode drawingMode) {
        if (this.drawingMode == drawingMode) return;
        this.drawingMode = drawingMode;
        parent.invalidateItemDecorations();
        parent.invalidate();
    }

    public boolean isDrawBackground() {
        return drawBackground;
    }

    /**
     * Section items get padding on both sides. The first adapter item gets a top offset of padding
     * or 4dp, depending on enableTopPadding, and the last gets padding below. Items without a
     * holder, adapter or position keep only the side offsets.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!isSectionItem(view)) return;
        outRect.left = outRect.right = padding;

        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (holder == null || adapter == null) return;

        final int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

        if (pos == 0) {
            outRect.top = enableTopPadding ? padding : AndroidUtilities.dp(4);
        }
        if (pos == adapter.getItemCount() - 1) {
            outRect.bottom = padding;
        }
    }

    /**
     * Draws the section shapes into the canvas, clipped to rect. The finally block clears the flag
     * and restores the canvas even if drawing throws. During animation this call replaces the
     * recorded groups that the next corner pass reads.
     */
    @Override
    public void capture(Canvas canvas, RectF rect) {
        canvas.save();
        try {
            canvas.clipRect(rect);
            capturingSections = true;
            drawSectionsBackgrounds(canvas);
        } finally {
            capturingSections = false;
            canvas.restore();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (parent != this.parent) return;

        // Refreshed first so composited section colors use the current background color.
        updateBackgroundColor();

        // Without drawBackground only the sections are drawn, through the supplied drawer.
        if (!drawBackground) {
            drawSectionsBackgrounds(canvas);
            return;
        }

        switch (drawingMode) {
            // Paints the whole view in background color, then the sections over it.
            case FULL_BACKGROUND: {
                canvas.drawRect(0, 0, this.parent.getWidth(), this.parent.getHeight(), backgroundPaint);
                drawSectionsBackgrounds(canvas);
                break;
            }
            // Fills everything with the opaque section color and paints non-section areas back to
            // background with no overlap. Then only sections with alpha below 1 are drawn over
            // that.
            case SECTION_COLOR_BACKGROUND: {
                sectionPaint.setColor(getSectionColor(1f));
                canvas.drawRect(0, 0, this.parent.getWidth(), this.parent.getHeight(), sectionPaint);
                drawOpaqueBackground(canvas, 0f);
                sectionColorBackgroundDrawn = true;
                drawSectionsBackgrounds(canvas);
                sectionColorBackgroundDrawn = false;
                break;
            }
            // Background and section rects are queued into one batch and issued by a single
            // drawVertices call; the flag is cleared before flushing.
            case DRAW_VERTICES: {
                beginVertices();
                collectingVertices = true;
                drawOpaqueBackground(canvas, 0f);
                drawSectionsBackgrounds(canvas);
                collectingVertices = false;
                flushVertices(canvas);
                break;
            }
            // Background with a 1px overlap into the sections, then the sections.
            default: {
                drawOpaqueBackground(canvas, 1f);
                drawSectionsBackgrounds(canvas);
            }
        }
    }

    /**
     * Resets the corner batch; the arrays are kept for reuse.
     */
    private void beginCornerVertices() {
        cornerVerticesCount = 0;
        cornerIndicesCount = 0;
    }

    /**
     * Doubles the corner arrays when one more quad would not fit. Positions and texture
     * coordinates grow together because they share one count.
     */
    private void ensureCornerVerticesCapacity() {
        if (cornerVerticesCount + VERTEX_FLOATS_PER_RECT > cornerVertices.length) {
            final float[] newVertices = new float[cornerVertices.length * 2];
            final float[] newTexs = new float[cornerTexs.length * 2];
            System.arraycopy(cornerVertices, 0, newVertices, 0, cornerVerticesCount);
            System.arraycopy(cornerTexs, 0, newTexs, 0, cornerVerticesCount);
            cornerVertices = newVertices;
            cornerTexs = newTexs;
        }
        if (cornerIndicesCount + VERTEX_INDICES_PER_RECT > cornerIndices.length) {
            final short[] newIndices = new short[cornerIndices.length * 2];
            System.arraycopy(cornerIndices, 0, newIndices, 0, cornerIndicesCount);
            cornerIndices = newIndices;
        }
    }

    /**
     * Queues one corner quad as four vertices in the order top-left, top-right, bottom-left,
     * bottom-right, each paired with the matching bitmap coordinate. base is the vertex index at
     * two floats per vertex, and the indices (0,1,2) and (2,1,3) form its two triangles.
     */
    private void addCornerVertices(float l, float t, float r, float b, float tl, float tt, float tr, float tb) {
        ensureCornerVerticesCapacity();
        final int base = cornerVerticesCount >> 1;
        cornerVertices[cornerVerticesCount] = l;
        cornerTexs[cornerVerticesCount++] = tl;
        cornerVertices[cornerVerticesCount] = t;
        cornerTexs[cornerVerticesCount++] = tt;
        cornerVertices[cornerVerticesCount] = r;
        cornerTexs[cornerVerticesCount++] = tr;
        cornerVertices[cornerVerticesCount] = t;
        cornerTexs[cornerVerticesCount++] = tt;
        cornerVertices[cornerVerticesCount] = l;
        cornerTexs[cornerVerticesCount++] = tl;
        cornerVertices[cornerVerticesCount] = b;
        cornerTexs[cornerVerticesCount++] = tb;
        cornerVertices[cornerVerticesCount] = r;
        cornerTexs[cornerVerticesCount++] = tr;
        cornerVertices[cornerVerticesCount] = b;
        cornerTexs[cornerVerticesCount++] = tb;
        cornerIndices[cornerIndicesCount++] = (short) (base);
        cornerIndices[cornerIndicesCount++] = (short) (base + 1);
        cornerIndices[cornerIndicesCount++] = (short) (base + 2);
        cornerIndices[cornerIndicesCount++] = (short) (base + 2);
        cornerIndices[cornerIndicesCount++] = (short) (base + 1);
        cornerIndices[cornerIndicesCount++] = (short) (base + 3);
    }

    /**
     * Draws all queued corners at once, texturing them through the bitmap shader on
     * cornerVerticesPaint. The vertex count passed is the number of floats, which is what
     * drawVertices takes.
     */
    private void flushCornerVertices(Canvas canvas) {
        if (cornerVerticesCount == 0) return;
        canvas.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                cornerVerticesCount,
                cornerVertices,
                0,
                cornerTexs,
                0,
                null,
                0,
                cornerIndices,
                0,
                cornerIndicesCount,
                cornerVerticesPaint
        );
    }

    /**
     * Resets the rect batch; the arrays are kept for reuse.
     */
    private void beginVertices() {
        verticesCount = 0;
        vertexColorsCount = 0;
        vertexIndicesCount = 0;
    }

    /**
     * Grows each of the three batch arrays by doubling, independently of the others.
     */
    private void ensureVerticesCapacity() {
        if (verticesCount + VERTEX_FLOATS_PER_RECT > vertices.length) {
            final float[] newVertices = new float[vertices.length * 2];
            System.arraycopy(vertices, 0, newVertices, 0, verticesCount);
            vertices = newVertices;
        }
        if (vertexColorsCount + VERTEX_COLORS_PER_RECT > vertexColors.length) {
            final int[] newColors = new int[vertexColors.length * 2];
            System.arraycopy(vertexColors, 0, newColors, 0, vertexColorsCount);
            vertexColors = newColors;
        }
        if (vertexIndicesCount + VERTEX_INDICES_PER_RECT > vertexIndices.length) {
            final short[] newIndices = new short[vertexIndices.length * 2];
            System.arraycopy(vertexIndices, 0, newIndices, 0, vertexIndicesCount);
            vertexIndices = newIndices;
        }
    }

    /**
     * Queues a solid rect. base comes from the color count because each vertex has exactly one
     * color.
     */
    private void addVerticesRect(float l, float t, float r, float b, int color) {
        if (r <= l || b <= t) return;
        ensureVerticesCapacity();
        final int base = vertexColorsCount;
        vertices[verticesCount++] = l;
        vertices[verticesCount++] = t;
        vertices[verticesCount++] = r;
        vertices[verticesCount++] = t;
        vertices[verticesCount++] = l;
        vertices[verticesCount++] = b;
        vertices[verticesCount++] = r;
        vertices[verticesCount++] = b;
        vertexColors[vertexColorsCount++] = color;
        vertexColors[vertexColorsCount++] = color;
        vertexColors[vertexColorsCount++] = color;
        vertexColors[vertexColorsCount++] = color;
        vertexIndices[vertexIndicesCount++] = (short) (base);
        vertexIndices[vertexIndicesCount++] = (short) (base + 1);
        vertexIndices[vertexIndicesCount++] = (short) (base + 2);
        vertexIndices[vertexIndicesCount++] = (short) (base + 2);
        vertexIndices[vertexIndicesCount++] = (short) (base + 1);
        vertexIndices[vertexIndicesCount++] = (short) (base + 3);
    }

    /**
     * Issues the batched rects with per-vertex colors and no texture.
     */
    private void flushVertices(Canvas canvas) {
        if (verticesCount == 0) return;
        canvas.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                verticesCount,
                vertices,
                0,
                null,
                0,
                vertexColors,
                0,
                vertexIndices,
                0,
                vertexIndicesCount,
                verticesPaint
        );
    }

    /**
     * Corner pass for an idle list, covering each visible, placed, non-removed section child
     * outside forced sections. Such a child gets top corners if the position before it is not a
     * section and it has no section content above. It gets bottom corners if the position after it
     * is not a section. Edges come from getX and the width, so horizontal translation is followed.
     */
    private void drawStableCorners(Canvas canvas) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            final View child = parent.getChildAt(i);
            final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            final int pos = parent.getChildAdapterPosition(child);

            if (
                child != parent.getEmptyView() &&
                child.getVisibility() == View.VISIBLE &&
                child.getAlpha() > 0f &&
                pos != RecyclerView.NO_POSITION &&
                (holder == null || !holder.isRemoved()) &&
                isSectionItem(child) &&
                !parent.isInsideForcedSection(pos)
            ) {
                final float l = child.getX(), r = child.getX() + child.getWidth();
                if (!isSectionPosition(pos - 1) && !RecyclerListView.hasSectionContentAboveTop(child)) {
                    drawTopCorners(canvas, l, r, RecyclerListView.top(child), 1f);
                }
                if (!isSectionPosition(pos + 1)) {
                    drawBottomCorners(canvas, l, r, RecyclerListView.bottom(child), 1f);
                }
            }
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Drawn over the children, so the mask hides the square corners of both the backgrounds
        // and the item content. Nothing is drawn when radius is not positive.
        if (parent != this.parent || radius <= 0) return;
        // Refreshed before ensureBitmaps so the mask is built in the current color.
        updateBackgroundColor();
        ensureBitmaps();
        // Corners are batched only when the background pass also used vertices.
        collectingCornerVertices = drawBackground && drawingMode == RecyclerListView.SectionsDrawingMode.DRAW_VERTICES;
        if (collectingCornerVertices) beginCornerVertices();
        if (parent.isAnimating()) {
            // Uses the groups recorded by the last animated background pass.
            drawAnimatedCorners(canvas);
        } else {
            drawStableCorners(canvas);
        }
        drawForcedSectionsCorners(canvas);
        if (collectingCornerVertices) {
            collectingCornerVertices = false;
            flushCornerVertices(canvas);
        }
    }

}
