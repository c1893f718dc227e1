/*
 * Replays a binary display list onto an Android Canvas. drawDisplayList reads one command word per
 * op through a StreamReader. The low byte is the opcode, and flag bits above it select optional
 * bounds, eight corner radii and a clip rectangle. It then dispatches to rectangle, oval, text,
 * bitmap, gradient, path, clip, transform, shadow and filter drawing. Paints, paths, rects and
 * scratch arrays are fields reused by every op, so each op resets the paint properties it relies
 * on and one instance serves one replay at a time. Clip and transform ops push onto RenderState's
 * save stack, filter ops redirect drawing into a layer that composeLayer later filters and draws
 * back, and fixed caps plus byte and area budgets bound the work one list can cause.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.json.JSONArray;

import unnamed.DevLog;
import unnamed.LayerEntry;
import unnamed.TurboXHelper;
import unnamed.StreamReader;
import unnamed.ResourceProvider;
import unnamed.FilterParams;
import unnamed.DisplayList;
import unnamed.RenderState;

/**
 * Holds no state beyond reusable drawing objects and the budget counters below, and resetState and
 * drawInBounds set those counters before a replay.
 */
public final class TurboX {
    /**
     * Filter type codes found in FilterParams.types; outsetBounds grows the layer area only for
     * these two.
     */
    private static final int FILTER_BLUR = 0;
    private static final int FILTER_SHADOW = 9;
    private static final int SHADER_LINEAR = 1;
    /**
     * Path verb codes, stored one byte per verb in the display list and decoded by readPath.
     */
    private static final int PATH_MOVE = 0;
    private static final int PATH_LINE = 1;
    private static final int PATH_QUAD = 2;
    private static final int PATH_CUBIC = 3;
    private static final int PATH_CLOSE = 4;
    /**
     * Bytes skipped at the start of the list before the first op's command word is read.
     */
    private static final int HEADER_BYTES = 20;
    /**
     * Bits of the command word above the opcode byte; each one set means that field precedes the
     * op's own data.
     */
    private static final int FLAG_BOUNDS = 1;
    private static final int FLAG_CORNERS = 2;
    private static final int FLAG_CLIP = 4;
    /**
     * Style bits read by OP_PATH; both may be set, and fill is drawn before stroke.
     */
    private static final int PAINT_FILL = 1;
    private static final int PAINT_STROKE = 2;
    /**
     * Upper bound on the decoded text bytes summed into textBytes.
     */
    private static final int MAX_TEXT_BYTES = 1048576;
    /**
     * Caps on alpha layers, concurrent offscreen filter layers, offscreen layers counted in
     * layerCount, and pendingLayers for backdrop filters.
     */
    private static final int MAX_ALPHA_LAYERS = 32;
    private static final int MAX_OFFSCREEN_LAYERS = 16;
    private static final int MAX_TOTAL_LAYERS = 64;
    private static final int MAX_BACKDROP_LAYERS = 8;
    /**
     * Opcodes taken from the low byte of each command word; any value outside this table ends the
     * replay.
     */
    private static final int OP_FILL_RECT = 0;
    private static final int OP_STROKE_RECT = 1;
    private static final int OP_ELLIPSE = 2;
    private static final int OP_STROKE_ELLIPSE = 3;
    private static final int OP_TEXT = 4;
    private static final int OP_BITMAP = 5;
    private static final int OP_LINEAR_GRADIENT = 6;
    private static final int OP_RADIAL_GRADIENT = 7;
    private static final int OP_CONIC_GRADIENT = 8;
    private static final int OP_PUSH_CLIP = 9;
    private static final int OP_POP_CLIP = 10;
    private static final int OP_PATH = 11;
    private static final int OP_TRANSFORM = 12;
    private static final int OP_POP_CLIP_ALIAS = 13;
    private static final int OP_BLUR_RRECT = 14;
    private static final int OP_FILTER_BEGIN = 15;
    private static final int OP_FILTER_END = 16;
    private static final int OP_BACKDROP_FILTER = 17;

    /**
     * Shared by every fill op; ops that set a shader clear it afterwards and solid-color ops clear
     * it first, so state never leaks between ops.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set to STROKE style in the constructor; cap, join, dash effect and shader are reset per op
     * because OP_PATH changes them.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Carries the blur mask filter for OP_BLUR_RRECT and has it removed after each draw.
     */
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * tempPath holds shapes being drawn, clipPath holds clip shapes, and shadowPath holds the
     * shadow outline; each is rewound before reuse.
     */
    private final Path tempPath = new Path();
    private final Path clipPath = new Path();
    private final Path shadowPath = new Path();
    public final RectF tempRect = new RectF();
    public final RectF boundsRect = new RectF();
    /**
     * Scratch corner radii for a shadow shape grown or shrunk by its spread.
     */
    public final float[] tempRadii = new float[8];
    /**
     * Scratch floats overwritten by readShader and by gradient, transform and shadow ops, so
     * values must be copied out before the next read.
     */
    public final float[] params = new float[8];
    public final Matrix tempMatrix = new Matrix();
    /**
     * Blur mask filters keyed by blur radius; the whole map is cleared once it reaches 32 entries.
     */
    public final HashMap<Float, BlurMaskFilter> blurCache = new HashMap<>();
    /**
     * Copies of provider paints keyed by identity, so setting color and shader on the copy leaves
     * the provider's Paint untouched; cleared once it reaches 64 entries.
     */
    public final IdentityHashMap<Paint, Paint> paintCache = new IdentityHashMap<>();
    public final float[] matrixValues = new float[9];
    /**
     * Bounds of the current op, filled from the flag fields or set empty when FLAG_BOUNDS is
     * absent.
     */
    public final RectF currentBounds = new RectF();
    public final RectF clipBounds = new RectF();
    /**
     * Corner radii of the current op as eight floats, two per corner in the order
     * Path.addRoundRect takes them; valid only while hasCorners is true.
     */
    public final float[] radii = new float[8];
    /**
     * Grows to fit a path's float count and is never shrunk.
     */
    public float[] pointBuffer = new float[64];
    /**
     * Per-op flags parsed from the command word; addClipShape reads hasCorners, so it must run
     * after the flags are parsed.
     */
    public boolean hasCorners;
    public boolean hasClip;
    /**
     * layerCount counts offscreen filter layers made since resetState and is never decremented
     * here; pendingLayers is compared against MAX_BACKDROP_LAYERS.
     */
    public int layerCount, pendingLayers;
    /**
     * Bytes reserved by reserveBytes for filter bitmaps; only resetState clears it.
     */
    public long usedBytes;
    /**
     * Sum of text lengths drawn since resetState, checked against MAX_TEXT_BYTES.
     */
    public int textBytes;
    /**
     * Byte ceiling for filter bitmaps, replaced by resetState.
     */
    public long bufferLimit = 67108864L;
    /**
     * Visible area in root coordinates, set by drawInBounds and used to clip layer area and filter
     * layer bounds.
     */
    public final RectF canvasBounds = new RectF();
    public final RectF tempBounds = new RectF();
    public final Matrix invertedMatrix = new Matrix();
    /**
     * Pixel-area budget for alpha layers: drawInBounds sets maxArea and clears usedArea, and
     * OP_TRANSFORM adds each layer's area.
     */
    public long maxArea;
    public long usedArea;

    /**
     * Only strokePaint needs setup, because the other paints keep Paint's default FILL style.
     */
    public TurboX() {
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Gives static callers the shared clip path; addClipShape and the clip ops overwrite it on the
     * next op, so it must be used at once.
     */
    public static Path getClipPath(TurboX turbo) {
        return turbo.clipPath;
    }

    /**
     * Grows out by how far the filters can spread pixels and returns the largest single-side
     * growth. Blur entries add three times their strength to every side and accumulate; shadow
     * entries only raise a side to 1.5 times strength shifted by the offset. Negative strengths
     * count as zero. Example: blur 2, then shadow 4 at offset (3, 0): all sides become 6, then
     * right becomes max(6, 6 + 3) = 9 while left stays max(6, 6 - 3) = 6; the result is 9.
     */
    public static float outsetBounds(FilterParams params, RectF out) {
        float left = 0f, top = 0f, right = 0f, bottom = 0f;
        int[] types = (int[]) params.types;
        for (int index = 0; index < types.length; index++) {
            float strength = Math.max(0f, ((float[]) params.strengths)[index]);
            int type = types[index];
            if (type == FILTER_BLUR) {
                left += strength * 3f;
                top += strength * 3f;
                right += strength * 3f;
                bottom += strength * 3f;
            } else if (type == FILTER_SHADOW) {
                float offsetX = ((float[]) params.offsetX)[index];
                float offsetY = ((float[]) params.offsetY)[index];
                float blur = strength * 1.5f;
                left = Math.max(left, blur - offsetX);
                right = Math.max(right, blur + offsetX);
                top = Math.max(top, blur - offsetY);
                bottom = Math.max(bottom, blur + offsetY);
            }
        }
        out.set(out.left - left, out.top - top, out.right + right, out.bottom + bottom);
        return Math.max(Math.max(left, right), Math.max(top, bottom));
    }

    /**
     * Scales each side, rounds it up, and multiplies. Returns 0 when either side is non-positive,
     * and caps the product at 1e15 before the long conversion. Example: 100.2 by 50 at scale 2
     * gives ceil(200.4) = 201 times 100 = 20100.
     */
    public static long scaledArea(float width, float height, float scale) {
        double factor = scale;
        double scaledWidth = Math.ceil(width * factor);
        double scaledHeight = Math.ceil(height * factor);
        if (scaledWidth <= 0 || scaledHeight <= 0) return 0;
        return (long) Math.min(scaledWidth * scaledHeight, 1e15);
    }

    /**
     * Reads a count through readCount with a cap of 64, then five values per entry in a fixed
     * order: type, strength, offsetX, offsetY and color.
     */
    public static FilterParams readFilterParams(StreamReader reader) {
        int count = reader.readCount(64, 5);
        FilterParams params = new FilterParams(count);
        for (int index = 0; index < count; index++) {
            ((int[]) params.types)[index] = reader.readInt();
            ((float[]) params.strengths)[index] = reader.readFloat();
            ((float[]) params.offsetX)[index] = reader.readFloat();
            ((float[]) params.offsetY)[index] = reader.readFloat();
            ((int[]) params.colors)[index] = reader.readInt();
        }
        return params;
    }

    /**
     * Each stop is stored as position then color, with the position clamped to 0..1. With one
     * stop, the positions array is left untouched (callers pass {0, 1}) and the color is copied
     * into colors[1], so a single stop becomes a two-stop solid gradient. A count of 0 reads
     * nothing.
     */
    public static void readColorStops(StreamReader reader, int count, int[] colors, float[] positions) {
        for (int index = 0; index < count; index++) {
            float position = Math.max(0f, Math.min(1f, reader.readFloat()));
            colors[index] = reader.readInt();
            if (count > 1) positions[index] = position;
        }
        if (count == 1) colors[1] = colors[0];
    }

    /**
     * Each slot starts from its default, or 0 when defaults run out, and is replaced by the JSON
     * number at that index when present. A non-numeric element keeps the default through
     * optDouble's fallback, and a null source leaves all defaults.
     */
    public static void readJsonFloats(JSONArray source, float[] target, int count, float... defaults) {
        for (int index = 0; index < count; index++) {
            float value = index < defaults.length ? defaults[index] : 0f;
            if (source != null && index < source.length()) value = (float) source.optDouble(index, value);
            target[index] = value;
        }
    }

    /**
     * Always reads seven floats and all color stops so the reader stays aligned, even when it
     * returns null for fewer than two stops. Type SHADER_LINEAR runs from (p0, p1) to (p2, p3);
     * any other type is radial at (p0, p1) with radius p4, floored at 0.01.
     */
    public final Shader readShader(StreamReader reader, int type) {
        float[] params = this.params;
        reader.readFloats(7, params);
        float cx0 = params[0], cy0 = params[1], cx1 = params[2], cy1 = params[3], r0 = params[4];
        int count = reader.readCount(4096, 2);
        int[] colors = new int[Math.max(2, count)];
        float[] positions = count == 1 ? new float[] {0f, 1f} : new float[Math.max(count, 2)];
        readColorStops(reader, count, colors, positions);
        if (count < 2) return null;
        if (type == SHADER_LINEAR) return new LinearGradient(cx0, cy0, cx1, cy1, colors, positions, Shader.TileMode.CLAMP);
        return new RadialGradient(cx0, cy0, Math.max(r0, 0.01f), colors, positions, Shader.TileMode.CLAMP);
    }

    /**
     * Clears the per-frame counters and sets the byte ceiling to 8 bytes per pixel of the given
     * size, never below 67108864. Example: 4000 by 3000 gives 96,000,000. The shift is done on a
     * long so large sizes do not overflow int, and negative sizes count as 0.
     */
    public final void resetState(int width, int height) {
        layerCount = 0;
        pendingLayers = 0;
        usedBytes = 0;
        textBytes = 0;
        bufferLimit = Math.max(67108864L, ((long) Math.max(0, width) << 3) * Math.max(0, height));
    }

    /**
     * Stream layout: verb count, float count, verb bytes padded to a multiple of four, the floats,
     * then a fill-type int. Verb bytes are read straight from the list's buffer at their offset
     * rather than through the reader. Decoding stops at the first verb whose points would run past
     * the float count.
     */
    public final void readPath(StreamReader reader, Path path) {
        path.rewind();
        DisplayList list = (DisplayList) reader.displayList;
        int verbs = reader.readCount(1048576, 0);
        int floats = reader.readCount(1048576 * 6, 1);
        int offset = reader.position;
        // verbs are stored one byte each, padded to a multiple of four bytes
        long verboffsets = (verbs + 3L) / 4L;
        // Verb bytes that would extend past the list end abort with the path left empty.
        if (verboffsets << 2 > list.byteCount - offset) {
            DevLog.i("Display list");
            return;
        }
        // Skips the padded verb block. Example: 5 verbs take (5 + 3) / 4 = 2 words, so the floats
        // start 8 bytes later.
        reader.position = offset + ((int) verboffsets << 2);
        // Grows to the larger of the need and double the current size. Example: 64 slots and 100
        // floats give 128.
        if (pointBuffer.length < floats) pointBuffer = new float[Math.max(floats, pointBuffer.length << 1)];
        reader.readFloats(floats, pointBuffer);
        int pointIndex = 0;
        for (int verbIndex = 0; verbIndex < verbs; verbIndex++) {
            int verb = list.bytes.get(offset + verbIndex) & 0xff;
            // Floats consumed per verb: cubic 6, quad 4, close 0, and 2 for move, line and any
            // unknown byte. An unknown byte consumes its 2 floats but adds nothing to the path.
            int needed = verb == PATH_CUBIC ? 6 : verb == PATH_QUAD ? 4 : verb == PATH_CLOSE ? 0 : 2;
            if (pointIndex + needed > floats) break;
            switch (verb) {
                case PATH_MOVE:
                    path.moveTo(pointBuffer[pointIndex], pointBuffer[pointIndex + 1]);
                    break;
                case PATH_LINE:
                    path.lineTo(pointBuffer[pointIndex], pointBuffer[pointIndex + 1]);
                    break;
                case PATH_QUAD:
                    path.quadTo(pointBuffer[pointIndex], pointBuffer[pointIndex + 1], pointBuffer[pointIndex + 2], pointBuffer[pointIndex + 3]);
                    break;
                case PATH_CUBIC:
                    path.cubicTo(pointBuffer[pointIndex], pointBuffer[pointIndex + 1], pointBuffer[pointIndex + 2], pointBuffer[pointIndex + 3], pointBuffer[pointIndex + 4], pointBuffer[pointIndex + 5]);
                    break;
                case PATH_CLOSE:
                    path.close();
                    break;
            }
            pointIndex += needed;
        }
        // Any nonzero value selects even-odd filling; zero selects winding.
        path.setFillType(reader.readInt() != 0 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
    }

    /**
     * Reads opCount ops starting after the header, reusing the shared scratch objects for each
     * one. An unknown opcode, or a bad text index, logs and returns at once. When all ops are
     * read, filter entries still open are composed and remaining saves are unwound through
     * restoreLayer.
     */
    public final void drawDisplayList(Canvas rootCanvas, DisplayList list, int opCount, ResourceProvider resources, float quality, boolean allowHardware) {
        RenderState state = new RenderState(rootCanvas);
        StreamReader reader = new StreamReader();
        reader.displayList = list;
        reader.position = HEADER_BYTES;
        ArrayList<LayerEntry> entries = state.entries;
        for (int opIndex = 0; opIndex < opCount; opIndex++) {
            Canvas canvas = state.canvas;
            int command = reader.readInt();
            // The opcode is the low byte and the flags are the remaining 24 bits. Example: 0x30B
            // gives opcode 11 (OP_PATH) with flags 3 (bounds and corners).
            int opcode = command & 0xff;
            int flags = command >>> 8;
            RectF bounds = this.currentBounds;
            // Bounds are stored as x, y, width, height and turned into left, top, right, bottom.
            if ((flags & FLAG_BOUNDS) != 0) {
                float x = reader.readFloat(), y = reader.readFloat();
                bounds.set(x, y, x + reader.readFloat(), y + reader.readFloat());
            } else {
                bounds.setEmpty();
            }
            hasCorners = (flags & FLAG_CORNERS) != 0;
            float[] radii = this.radii;
            if (hasCorners) reader.readFloats(8, radii);
            hasClip = (flags & FLAG_CLIP) != 0;
            RectF clip = this.clipBounds;
            if (hasClip) {
                float x = reader.readFloat(), y = reader.readFloat();
                clip.set(x, y, x + reader.readFloat(), y + reader.readFloat());
            }
            // Local aliases of shared scratch objects; reusableParams is the same array readShader
            // overwrites.
            float[] values = this.matrixValues;
            RectF reference = this.canvasBounds;
            float[] reusableParams = this.params;
            RectF mapped = this.tempBounds;
            RectF source = this.boundsRect;
            Paint stroke = this.strokePaint;
            Paint fill = this.fillPaint;
            RectF inset = this.tempRect;
            BitSet saveFlags = state.savedFlags;
            ArrayList<Matrix> matrices = state.saveMatrices;
            Matrix currentMatrix = state.matrix;
            switch (opcode) {
                // Draws a solid rectangle, limited to the optional clip by a save and restore
                // around the draw.
                case OP_FILL_RECT: {
                    int color = reader.readInt();
                    if (hasClip) {
                        canvas.save();
                        canvas.clipRect(clip);
                    }
                    // The shared fill paint may still have a shader from a previous op.
                    fill.setShader(null);
                    fill.setColor(color);
                    // Chooses the cheapest shape. With no corners, or eight radii all 0, drawRect
                    // is used. With all eight equal and positive, drawRoundRect is used. Mixed
                    // values, or all equal and negative, use a full round-rect path. Example:
                    // radii all 4 draw a round rect of radius 4, while {4,4,4,4,0,0,0,0} takes the
                    // path branch.
                    float uniform = -1f;
                    if (hasCorners) {
                        uniform = radii[0];
                        for (int index = 1; index < 8; index++) {
                            if (radii[index] != uniform) {
                                uniform = -1f;
                                break;
                            }
                        }
                    } else {
                        uniform = 0f;
                    }
                    if (uniform == 0f) {
                        canvas.drawRect(bounds, fill);
                    } else if (uniform > 0f) canvas.drawRoundRect(bounds, uniform, uniform, fill);
                    else {
                        Path path = this.tempPath;
                        addClipShape(bounds, path);
                        canvas.drawPath(path, fill);
                    }
                    if (hasClip) canvas.restore();
                    break;
                }
                // Outlines the bounds using the same shape choice as OP_FILL_RECT; cap, join and
                // dash effect are reset because OP_PATH leaves its own settings on strokePaint.
                case OP_STROKE_RECT: {
                    int color = reader.readInt();
                    float width = reader.readFloat();
                    stroke.setColor(color);
                    stroke.setStrokeWidth(width);
                    stroke.setStrokeCap(Paint.Cap.BUTT);
                    stroke.setStrokeJoin(Paint.Join.MITER);
                    stroke.setPathEffect(null);
                    float uniform = -1f;
                    if (hasCorners) {
                        uniform = radii[0];
                        for (int index = 1; index < 8; index++) {
                            if (radii[index] != uniform) {
                                uniform = -1f;
                                break;
                            }
                        }
                    } else {
                        uniform = 0f;
                    }
                    if (uniform == 0f) {
                        canvas.drawRect(bounds, stroke);
                    } else if (uniform > 0f) canvas.drawRoundRect(bounds, uniform, uniform, stroke);
                    else {
                        Path path = this.tempPath;
                        addClipShape(bounds, path);
                        canvas.drawPath(path, stroke);
                    }
                    break;
                }
                // Fills the oval inscribed in the op bounds with a solid color.
                case OP_ELLIPSE: {
                    int color = reader.readInt();
                    fill.setShader(null);
                    fill.setColor(color);
                    canvas.drawOval(bounds, fill);
                    break;
                }
                // Shrinks the oval by half the stroke width so the centered stroke stays inside
                // the bounds. Example: bounds 0..100 and width 10 give an oval of 5..95 whose
                // stroke covers 0..100.
                case OP_STROKE_ELLIPSE: {
                    int color = reader.readInt();
                    float width = reader.readFloat();
                    RectF oval = this.tempRect;
                    oval.set(bounds);
                    oval.inset(width / 2f, width / 2f);
                    stroke.setColor(color);
                    stroke.setStrokeWidth(width);
                    stroke.setStrokeCap(Paint.Cap.BUTT);
                    stroke.setStrokeJoin(Paint.Join.MITER);
                    stroke.setPathEffect(null);
                    canvas.drawOval(oval, stroke);
                    break;
                }
                // Fields are color, style id, x, y and text index. Nothing is drawn when the
                // provider has no paint for the style id.
                case OP_TEXT: {
                    int color = reader.readInt();
                    int styleId = reader.readInt();
                    float x = reader.readFloat(), y = reader.readFloat();
                    int textIndex = reader.readInt();
                    Paint deviceFont = resources.deviceFont(styleId);
                    Paint typeface = null;
                    if (deviceFont != null) {
                        typeface = paintCache.get(deviceFont);
                        if (typeface == null) {
                            // The cache is emptied outright once full, rather than evicting single
                            // entries.
                            if (paintCache.size() >= 64) paintCache.clear();
                            typeface = new Paint(deviceFont);
                            paintCache.put(deviceFont, typeface);
                        }
                    }
                    if (typeface != null) {
                        // A text index outside the list's text table stops the whole replay.
                        if (textIndex < 0 || textIndex >= list.textCache.length) {
                            DevLog.i("Display list");
                            return;
                        }
                        // text over the per-frame byte budget is skipped
                        if (list.textLengths[textIndex] <= MAX_TEXT_BYTES - textBytes) {
                            // The budget counts only text that is drawn, and only resetState
                            // clears it.
                            textBytes += list.textLengths[textIndex];
                            String text = null;
                            if (textIndex >= 0 && textIndex < list.textCache.length) {
                                text = list.textCache[textIndex];
                                if (text == null) {
                                    // Text is decoded from the list's bytes as UTF-8 on first use
                                    // and kept in textCache for later ops and replays of the same
                                    // list.
                                    text = new String(list.bytes.array(), list.textOffsets[textIndex], list.textLengths[textIndex], StandardCharsets.UTF_8);
                                    list.textCache[textIndex] = text;
                                }
                            } else {
                                DevLog.i("Display list");
                                return;
                            }
                            typeface.setColor(color);
                            typeface.setShader(null);
                            canvas.save();
                            // Scaling down by 1/quality while scaling the position up by quality
                            // keeps the anchor in place but divides the paint's text size by
                            // quality. Example: at quality 2, x = 10 is drawn at 20 in the scaled
                            // space, which maps back to 10.
                            canvas.scale(1f / quality, 1f / quality);
                            canvas.drawText(text, x * quality, y * quality, typeface);
                            canvas.restore();
                        }
                    }
                    break;
                }
                // The first int selects an offscreen canvas bitmap or an image from the provider
                // by handle; a missing bitmap draws nothing.
                case OP_BITMAP: {
                    boolean offscreen = reader.readInt() != 0;
                    int handle = reader.readInt();
                    Bitmap bitmap = offscreen ? resources.canvas(handle) : resources.image(handle);
                    if (bitmap != null) {
                        canvas.save();
                        if (hasClip) canvas.clipRect(clip);
                        if (hasCorners) {
                            // Rounded clipping uses the clip rectangle when one was given,
                            // otherwise the op bounds.
                            RectF clipArea = hasClip ? clip : bounds;
                            Path path = this.clipPath;
                            addClipShape(clipArea, path);
                            canvas.clipPath(path);
                        }
                        // A null source rectangle scales the whole bitmap into the op bounds.
                        canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
                        canvas.restore();
                    }
                    break;
                }
                // Four floats follow. For linear they are the start and end points. For radial
                // they are the center and the x and y radii. For conic they are the center and a
                // start angle in degrees, with the fourth float unused.
                case OP_LINEAR_GRADIENT:
                case OP_RADIAL_GRADIENT:
                case OP_CONIC_GRADIENT: {
                    reader.readFloats(4, reusableParams);
                    float cx0 = reusableParams[0], cy0 = reusableParams[1], cx1 = reusableParams[2], cy1 = reusableParams[3];
                    int count = reader.readCount(4096, 2);
                    // With zero stops nothing is drawn; the stream holds no stops to skip.
                    if (count == 0) break;
                    int[] colors = new int[Math.max(2, count)];
                    float[] positions = count == 1 ? new float[] {0f, 1f} : new float[count];
                    readColorStops(reader, count, colors, positions);
                    canvas.save();
                    if (hasClip) canvas.clipRect(clip);
                    Path path = this.clipPath;
                    addClipShape(bounds, path);
                    canvas.clipPath(path);
                    // Opaque black keeps the paint's alpha from fading the shader's own colors.
                    fill.setColor(0xff000000);
                    // many-stop linear gradients are drawn as one band per stop pair
                    boolean smooth = opcode == OP_LINEAR_GRADIENT && colors.length > 16;
                    if (smooth) {
                        // The canvas is rotated so the gradient axis runs along +x from the start
                        // point. Each stop pair becomes a band: a plain rect when both colors
                        // match, or a two-color LinearGradient otherwise. Solid rects extend the
                        // first and last colors out to ±8000 units. Example: axis length 200 with
                        // stops at 0.25 and 0.5 gives a band from x = 50 to x = 100.
                        float dx = cx1 - cx0, dy = cy1 - cy0;
                        float length = (float) Math.hypot(dx, dy);
                        // A zero-length axis has no direction, so nothing is drawn.
                        if (length <= 0f) {
                            canvas.restore();
                            break;
                        }
                        canvas.translate(cx0, cy0);
                        canvas.rotate((float) Math.toDegrees(Math.atan2(dy, dx)));
                        int segments = positions.length - 1;
                        int color = colors[0];
                        fill.setShader(null);
                        fill.setColor(color);
                        canvas.drawRect(-8000f, -8000f, positions[0] * length, 8000f, fill);
                        for (int segment = 0; segment < segments; segment++) {
                            float left = positions[segment] * length, right = positions[segment + 1] * length;
                            // Bands of zero or negative width are skipped.
                            if (right <= left) continue;
                            if (colors[segment] == colors[segment + 1]) {
                                color = colors[segment];
                                fill.setShader(null);
                                fill.setColor(color);
                            } else {
                                fill.setColor(0xff000000);
                                Shader segmentShader = new LinearGradient(left, 0f, right, 0f, colors[segment], colors[segment + 1], Shader.TileMode.CLAMP);
                                fill.setShader(segmentShader);
                            }
                            canvas.drawRect(left, -8000f, right, 8000f, fill);
                        }
                        color = colors[segments];
                        fill.setShader(null);
                        fill.setColor(color);
                        canvas.drawRect(positions[segments] * length, -8000f, 8000f, 8000f, fill);
                        fill.setShader(null);
                        canvas.restore();
                        break;
                    }
                    Shader shader;
                    if (opcode == OP_LINEAR_GRADIENT) shader = new LinearGradient(cx0, cy0, cx1, cy1, colors, positions, Shader.TileMode.CLAMP);
                    else if (opcode == OP_RADIAL_GRADIENT) {
                        // An elliptical radial gradient is built as a circle of radius radiusX,
                        // then squashed on y by radiusY / radiusX about the center. Example: radii
                        // 100 and 50 scale y by 0.5.
                        float radiusX = Math.max(cx1, 0.01f), radiusY = Math.max(cy1, 0.01f);
                        shader = new RadialGradient(cx0, cy0, radiusX, colors, positions, Shader.TileMode.CLAMP);
                        canvas.translate(cx0, cy0);
                        canvas.scale(1f, radiusY / radiusX);
                        canvas.translate(-cx0, -cy0);
                    } else {
                        shader = new SweepGradient(cx0, cy0, colors, positions);
                        // SweepGradient starts at the positive x axis, so rotating by angle - 90
                        // puts angle 0 at the top.
                        canvas.rotate(cx1 - 90f, cx0, cy0);
                    }
                    fill.setShader(shader);
                    // The rect reaches 4000 units past the bounds so the shader still covers the
                    // whole shape under the canvas transforms; the clip set above limits the paint
                    // to the shape.
                    canvas.drawRect(bounds.left - 4000f, bounds.top - 4000f, bounds.right + 4000f, bounds.bottom + 4000f, fill);
                    fill.setShader(null);
                    canvas.restore();
                    break;
                }
                // Saves the canvas and records the current matrix with a false layer flag at this
                // stack depth, then clips to a path read from the stream or to the op's rect or
                // rounded rect.
                case OP_PUSH_CLIP: {
                    boolean complex = reader.readInt() != 0;
                    canvas.save();
                    saveFlags.set(matrices.size(), false);
                    matrices.add(new Matrix(currentMatrix));
                    state.saveCount++;
                    Path clipShape = this.clipPath;
                    if (complex) readPath(reader, clipShape);
                    else addClipShape(bounds, clipShape);
                    canvas.clipPath(clipShape);
                    break;
                }
                case OP_POP_CLIP:
                case OP_POP_CLIP_ALIAS:
                    // Only saves made on the current target canvas are popped; saveCount is reset
                    // to 0 when a filter layer starts, so pops inside the filter cannot reach the
                    // parent's saves.
                    if (state.saveCount > 0) state.restoreLayer();
                    break;
                case OP_PATH: {
                    // A zero leading int means the op carries no path data.
                    if (reader.readInt() == 0) break;
                    Path path = this.tempPath;
                    readPath(reader, path);
                    // Every fill and stroke field is read even when it goes unused, so the
                    // following ops stay aligned.
                    int styles = reader.readInt();
                    boolean fillEnabled = (styles & PAINT_FILL) != 0;
                    int fillColor = 0;
                    Shader fillShader = null;
                    if (fillEnabled) {
                        int shaderType = reader.readInt();
                        // A nonzero shader type is followed by shader data; otherwise a solid
                        // color follows.
                        if (shaderType != 0) fillShader = readShader(reader, shaderType);
                        else fillColor = reader.readInt();
                    }
                    boolean strokeEnabled = (styles & PAINT_STROKE) != 0;
                    int strokeColor = 0;
                    Shader strokeShader = null;
                    float width = 0f;
                    int cap = 0, join = 0;
                    float miter = 4f, phase = 0f;
                    float[] dash = null;
                    if (strokeEnabled) {
                        strokeColor = reader.readInt();
                        int shaderType = reader.readInt();
                        if (shaderType != 0) strokeShader = readShader(reader, shaderType);
                        width = reader.readFloat();
                        cap = reader.readInt();
                        join = reader.readInt();
                        miter = reader.readFloat();
                        int dashCount = reader.readCount(1024, 1);
                        if (dashCount > 0) {
                            dash = new float[dashCount];
                            reader.readFloats(dashCount, dash);
                        }
                        phase = reader.readFloat();
                    }
                    // A fill shader takes precedence; a solid fill is drawn only when its alpha
                    // byte is nonzero.
                    if (fillShader != null) {
                        fill.setColor(0xff000000);
                        fill.setShader(fillShader);
                        canvas.drawPath(path, fill);
                        fill.setShader(null);
                    } else if (fillEnabled && (fillColor >>> 24) != 0) {
                        fill.setShader(null);
                        fill.setColor(fillColor);
                        canvas.drawPath(path, fill);
                    }
                    // A stroke is drawn only with a positive width and either a visible color or a
                    // shader; with a shader the color is opaque black so the shader's own colors
                    // are kept.
                    if (width <= 0f) strokeShader = null;
                    if (strokeEnabled && ((strokeColor >>> 24) != 0 || strokeShader != null) && width > 0f) {
                        stroke.setColor(strokeShader != null ? 0xff000000 : strokeColor);
                        stroke.setShader(strokeShader);
                        stroke.setStrokeWidth(width);
                        // Cap codes 1 and 2 mean round and square, join codes 1 and 2 mean round
                        // and bevel, and any other value means butt or miter.
                        stroke.setStrokeCap(cap == 1 ? Paint.Cap.ROUND : cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
                        stroke.setStrokeJoin(join == 1 ? Paint.Join.ROUND : join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
                        stroke.setStrokeMiter(miter);
                        stroke.setPathEffect(null);
                        if (dash != null && dash.length != 0) {
                            // an odd dash list is repeated to get on/off pairs
                            int dashLength = dash.length % 2 == 1 ? dash.length << 1 : dash.length;
                            float[] dashs = new float[dashLength];
                            float total = 0f;
                            // Negative lengths count as 0, and when all lengths are 0 no dash
                            // effect is set, so the stroke is solid.
                            for (int dashIndex = 0; dashIndex < dashLength; dashIndex++) total += dashs[dashIndex] = Math.max(0f, dash[dashIndex % dash.length]);
                            if (total > 0f) stroke.setPathEffect(new DashPathEffect(dashs, phase));
                        }
                        canvas.drawPath(path, stroke);
                        stroke.setPathEffect(null);
                        stroke.setShader(null);
                    }
                    break;
                }
                // Six floats a, b, c, d, e, f are placed in Android's row-major matrix as [a c e;
                // b d f; 0 0 1], followed by an opacity and an isolated flag. Example: (2, 0, 0,
                // 2, 10, 5) scales by 2 and translates by (10, 5).
                case OP_TRANSFORM: {
                    reader.readFloats(6, reusableParams);
                    float opacity = reader.readFloat();
                    boolean isolated = (reader.readInt()) != 0;
                    values[0] = reusableParams[0];
                    values[1] = reusableParams[2];
                    values[2] = reusableParams[4];
                    values[3] = reusableParams[1];
                    values[4] = reusableParams[3];
                    values[5] = reusableParams[5];
                    values[6] = 0f;
                    values[7] = 0f;
                    values[8] = 1f;
                    Matrix change = this.tempMatrix;
                    change.setValues(values);
                    boolean useLayer = false;
                    if (opacity < 1f && !isolated) {
                        // Opacity is clamped to 0..1 and scaled to 0..255. Example: 0.5 gives
                        // round(127.5) = 128.
                        int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f);
                        boolean empty = currentBounds.isEmpty();
                        RectF targetBounds = null;
                        if (!empty) {
                            // The layer covers the op bounds mapped through the new transform and
                            // grown by one unit for antialiased edges.
                            change.mapRect(inset, currentBounds);
                            inset.inset(-1f, -1f);
                            targetBounds = inset;
                        }
                        // an alpha layer is used only while the pixel area budget allows it
                        if (state.alphaLayers < MAX_ALPHA_LAYERS) {
                            long area;
                            if (targetBounds == null) area = scaledArea(reference.width(), reference.height(), quality);
                            else {
                                currentMatrix.mapRect(mapped, targetBounds);
                                area = mapped.intersect(reference) ? scaledArea(mapped.width(), mapped.height(), quality) : 0;
                            }
                            if (area <= maxArea - usedArea) {
                                useLayer = true;
                                usedArea += area;
                            }
                        }
                        if (!useLayer) canvas.save();
                        else if (!empty) canvas.saveLayerAlpha(inset, alpha);
                        else canvas.saveLayerAlpha(null, alpha);
                    } else {
                        canvas.save();
                    }
                    // Marks the entry at this stack depth as a layer or a plain save, alongside
                    // the saved matrix.
                    saveFlags.set(matrices.size(), useLayer);
                    if (useLayer) state.alphaLayers++;
                    matrices.add(new Matrix(currentMatrix));
                    state.saveCount++;
                    canvas.concat(change);
                    // currentMatrix holds the cumulative transform since the start of the replay;
                    // the area and filter code use it to map between local and root space.
                    currentMatrix.preConcat(change);
                    // An isolated transform clips to an empty rect, so nothing drawn until the
                    // matching pop appears.
                    if (isolated) canvas.clipRect(0, 0, 0, 0);
                    break;
                }
                // Fields are color, then x offset, y offset, blur radius and spread, then an inner
                // flag. Empty bounds or a fully transparent color draw nothing.
                case OP_BLUR_RRECT: {
                    int color = reader.readInt();
                    reader.readFloats(4, reusableParams);
                    boolean inner = (reader.readInt()) != 0;
                    float outsetX = reusableParams[0], outsetY = reusableParams[1];
                    float radius = Math.max(reusableParams[2], 0f);
                    float outset = reusableParams[3];
                    source.set(bounds);
                    if (source.isEmpty() || (color >>> 24) == 0) break;
                    // Below API 28, any shadow that would need a blur is skipped; only sharp
                    // shadows are drawn.
                    if (Build.VERSION.SDK_INT < 28 && radius / 2f * quality > 0.5f) break;
                    Paint shadow = shadowPaint;
                    shadow.setColor(color);
                    // Sigma is half the radius in device pixels, converted to a mask-filter radius
                    // in local units. Example: radius 4 at quality 2 gives sigma 4 and a blur
                    // radius of 3.5 / 0.57735 / 2 ≈ 3.03. A sigma of 0.5 or less draws a sharp
                    // edge.
                    float sigma = radius / 2f * quality;
                    BlurMaskFilter filter;
                    if (sigma > 0.5f) {
                        float blurRadius = (sigma - 0.5f) / 0.57735f / quality;
                        filter = blurCache.get(blurRadius);
                        if (filter == null) {
                            if (blurCache.size() >= 32) blurCache.clear();
                            filter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
                            blurCache.put(blurRadius, filter);
                        }
                    } else {
                        filter = null;
                    }
                    shadow.setMaskFilter(filter);
                    // Starts at 0 for no corners and becomes -1 when the eight radii differ.
                    float uniform = 0f;
                    if (hasCorners) {
                        uniform = radii[0];
                        for (int index = 1; index < 8; index++) {
                            if (radii[index] == uniform) continue;
                            uniform = -1f;
                            break;
                        }
                    }
                    // Inner shadows and mixed corners are drawn as paths. An inner shadow fills a
                    // large rect around the shape minus a hole: the bounds shrunk by the spread,
                    // with radii reduced by it. Even-odd filling makes that ring the painted area,
                    // and the result is offset and clipped to the shape's interior so the blurred
                    // hole edge shows inside. An outer shadow grows the shape by the spread and
                    // clips the shape itself out.
                    if (inner || uniform < 0f) {
                        Path outer = shadowPath;
                        outer.rewind();
                        float containerLeft = bounds.left, containerTop = bounds.top, containerRight = bounds.right;
                        float[] childRadii = tempRadii;
                        if (inner) {
                            // The outer rect clears the hole by the offsets, spread, 1.5 times the
                            // blur radius and 2 more units. Example: offsets 3 and 4, spread 2 and
                            // radius 4 give a pad of 4 + 3 + 2 + 6 + 2 = 17.
                            float pad = Math.abs(outsetY) + (Math.abs(outsetX) + (Math.abs(outset) + radius * 1.5f)) + 2f;
                            inset.set(containerLeft - pad, containerTop - pad, containerRight + pad, bounds.bottom + pad);
                            outer.addRect(inset, Path.Direction.CW);
                            inset.set(bounds.left + outset, bounds.top + outset, bounds.right - outset, bounds.bottom - outset);
                            // When the spread empties the hole, only the outer rect is added, so
                            // the whole clipped interior is shaded.
                            if (!inset.isEmpty()) {
                                if (!hasCorners) outer.addRect(inset, Path.Direction.CW);
                                else {
                                    for (int index = 0; index < 8; index++) childRadii[index] = Math.max(radii[index] - outset, 0f);
                                    outer.addRoundRect(inset, childRadii, Path.Direction.CW);
                                }
                            }
                            outer.setFillType(Path.FillType.EVEN_ODD);
                        } else {
                            inset.set(containerLeft - outset, containerTop - outset, containerRight + outset, bounds.bottom + outset);
                            if (!hasCorners) outer.addRect(inset, Path.Direction.CW);
                            else {
                                for (int index = 0; index < 8; index++) childRadii[index] = Math.max(radii[index] + outset, 0f);
                                outer.addRoundRect(inset, childRadii, Path.Direction.CW);
                            }
                        }
                        outer.offset(outsetX, outsetY);
                        canvas.save();
                        Path clipShape = this.clipPath;
                        addClipShape(bounds, clipShape);
                        if (inner) canvas.clipPath(clipShape);
                        else if (Build.VERSION.SDK_INT >= 26) canvas.clipOutPath(clipShape);
                        else canvas.clipPath(clipShape, Region.Op.DIFFERENCE);
                        canvas.drawPath(outer, shadow);
                        canvas.restore();
                        // The mask filter is cleared because shadowPaint is shared.
                        shadow.setMaskFilter(null);
                        break;
                    }
                    // Uniform-corner outer shadow: the bounds are grown by the spread and shifted
                    // by the offset. Example: bounds (0, 0, 100, 50), spread 5 and offset (2, 3)
                    // give (-3, -2, 107, 58). The corner radius becomes the uniform radius plus
                    // the spread, floored at 0.
                    inset.set(source.left - outset + outsetX, source.top - outset + outsetY, source.right + outset + outsetX, source.bottom + outset + outsetY);
                    float shadowRadius = hasCorners ? Math.max(uniform + outset, 0f) : 0f;
                    canvas.save();
                    // The source shape is clipped out so the shadow never paints under the shape.
                    if (uniform == 0f) {
                        if (Build.VERSION.SDK_INT >= 26) canvas.clipOutRect(source);
                        else canvas.clipRect(source, Region.Op.DIFFERENCE);
                    } else {
                        Path clipShape = this.clipPath;
                        addClipShape(bounds, clipShape);
                        if (Build.VERSION.SDK_INT >= 26) canvas.clipOutPath(clipShape);
                        else canvas.clipPath(clipShape, Region.Op.DIFFERENCE);
                    }
                    if (shadowRadius > 0f) canvas.drawRoundRect(inset, shadowRadius, shadowRadius, shadow);
                    else canvas.drawRect(inset, shadow);
                    canvas.restore();
                    shadow.setMaskFilter(null);
                    break;
                }
                // An entry is pushed even when no layer is made, so every OP_FILTER_END pops
                // exactly one entry. The entry stores the canvas and save depth to return to.
                case OP_FILTER_BEGIN: {
                    FilterParams effect = readFilterParams(reader);
                    LayerEntry entry = new LayerEntry();
                    entry.target = state.canvas;
                    entry.saveCount = state.saveCount;
                    entries.add(entry);
                    // No layer is made when the filter list is empty, 16 offscreen layers are
                    // open, or 64 have been made since resetState; drawing then stays on the
                    // current canvas.
                    if (((int[]) effect.types).length == 0 || state.offscreenCount >= MAX_OFFSCREEN_LAYERS || layerCount >= MAX_TOTAL_LAYERS) break;
                    source.set(bounds);
                    if (source.isEmpty()) break;
                    // The layer is grown by the filter spread, then cut to the visible canvas
                    // mapped back into local space and padded by the spread plus one. Pixels just
                    // off screen still feed the filter, and off-screen work is trimmed.
                    float padding = outsetBounds(effect, source);
                    Matrix inverted = invertedMatrix;
                    // A non-invertible transform leaves no way to map the canvas back, so no layer
                    // is made.
                    if (!currentMatrix.invert(inverted)) break;
                    inverted.mapRect(mapped, reference);
                    mapped.inset(-padding - 1f, -padding - 1f);
                    if (!source.intersect(mapped)) break;
                    // On API 31+ hardware canvases the helper makes the layer; whether or not it
                    // returns a canvas, the software path below is not tried.
                    if (Build.VERSION.SDK_INT >= 31 && state.canvas.isHardwareAccelerated()) {
                        Canvas hardwareCanvas = TurboXHelper.createHardwareLayer(this, entry, source, effect, quality);
                        if (hardwareCanvas != null) {
                            state.canvas = hardwareCanvas;
                            state.saveCount = 0;
                            state.offscreenCount++;
                            layerCount++;
                        }
                        break;
                    }
                    // the software path handles only scale and translation
                    currentMatrix.getValues(values);
                    // Rotation or skew terms rule out the axis-aligned bitmap path, so no layer is
                    // made.
                    if (values[1] != 0f || values[3] != 0f) break;
                    Matrix raster = entry.matrix;
                    raster.set(currentMatrix);
                    // The raster matrix maps local coordinates to layer pixels: the current
                    // transform, then the quality scale.
                    raster.postScale(quality, quality);
                    raster.mapRect(inset, source);
                    float scale = Math.abs(values[0]) * quality;
                    double area = (double) inset.width() * inset.height();
                    if (!(area > 0)) break;
                    // Layers above 4,194,304 pixels are scaled down evenly to that area. Example:
                    // 16,777,216 pixels give a factor of 0.5, and the scale passed to the filter
                    // is halved too.
                    if (area > 4 * 1024 * 1024) {
                        float factor = (float) Math.sqrt((double) (4 * 1024 * 1024) / area);
                        raster.postScale(factor, factor);
                        raster.mapRect(inset, source);
                        scale *= factor;
                    }
                    // Pixel bounds are rounded outward; the bitmap is refused above 8,388,608
                    // pixels or when reserveBytes cannot take 4 bytes per pixel.
                    int offsetX = (int) Math.floor(inset.left), offsetY = (int) Math.floor(inset.top);
                    int width = (int) Math.ceil(inset.right) - offsetX, height = (int) Math.ceil(inset.bottom) - offsetY;
                    if (width <= 0 || height <= 0 || (long) width * height > 8 * 1024 * 1024 || !reserveBytes((long) width * height)) break;
                    entry.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    state.offscreenCount++;
                    layerCount++;
                    entry.offsetX = offsetX;
                    entry.offsetY = offsetY;
                    // This scale is later passed to filterPixels with the filter arrays.
                    entry.scale = scale;
                    entry.filter = effect;
                    Canvas raw = new Canvas(entry.bitmap);
                    // Shifting by the rounded offset puts the layer's top-left pixel at the bitmap
                    // origin before the raster transform applies.
                    raw.translate(-offsetX, -offsetY);
                    raw.concat(raster);
                    state.canvas = raw;
                    // The new canvas starts with no saves of its own.
                    state.saveCount = 0;
                    break;
                }
                case OP_FILTER_END:
                    // Composes the innermost open entry; an end with no open entry is ignored.
                    if (!entries.isEmpty()) composeLayer(state, quality);
                    break;
                case OP_BACKDROP_FILTER: {
                    // The filter data is always read to keep the stream aligned.
                    FilterParams effect = readFilterParams(reader);
                    // Backdrop filtering runs only when allowed, on an API 31+ hardware canvas,
                    // and while fewer than 8 pendingLayers exist; otherwise nothing is drawn.
                    // Bounds and radii are copied because the next op overwrites these fields.
                    if (allowHardware && Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated() && (pendingLayers < MAX_BACKDROP_LAYERS)) TurboXHelper.drawHardwareLayer(this, state, list, opIndex, effect, new RectF(bounds), hasCorners ? radii.clone() : null, resources, quality);
                    break;
                }
                default:
                    DevLog.i("Display list");
                    return;
            }
        }
        while (!entries.isEmpty()) composeLayer(state, quality);
        while (state.saveCount > 0) state.restoreLayer();
    }

    /**
     * Sets the visible area, resets the area used, and allows alpha layers up to 64 times the
     * scaled visible area. Example: 100 by 100 at quality 2 gives 40,000 × 64 = 2,560,000 pixels.
     * textBytes, layerCount and the byte budget are left as resetState set them.
     */
    public final void drawInBounds(Canvas canvas, DisplayList list, ResourceProvider resources, float quality, float left, float top, float right, float bottom) {
        RectF canvasBounds = this.canvasBounds;
        canvasBounds.set(left, top, right, bottom);
        usedArea = 0;
        maxArea = scaledArea(canvasBounds.width(), canvasBounds.height(), quality) << 6;
        // On API 31+ hardware canvases, a cacheable list is replayed inside one saveLayer and
        // restored to that count afterwards.
        boolean deferred = Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated() && list.cacheable;
        int count = deferred ? canvas.saveLayer(null, null) : -1;
        drawDisplayList(canvas, list, list.opCount, resources, quality, true);
        if (deferred) canvas.restoreToCount(count);
    }

    /**
     * Replaces the path with the given rect, rounded with the current op's radii when hasCorners
     * is set, so it depends on the flags of the op being drawn.
     */
    public final void addClipShape(RectF shape, Path path) {
        float[] localRadii = hasCorners ? radii : null;
        path.rewind();
        if (localRadii == null) path.addRect(shape, Path.Direction.CW);
        else path.addRoundRect(shape, localRadii, Path.Direction.CW);
    }

    /**
     * Finishes one filter entry from the end of the entry list. Saves are unwound on the current
     * canvas: to 0 for an entry with a layer, since those saves belong to the layer canvas, or to
     * the recorded depth otherwise. Drawing then returns to the entry's target canvas at its
     * recorded save depth.
     */
    public final void composeLayer(RenderState state, float quality) {
        LayerEntry entry = (LayerEntry) androidx.recyclerview.widget.TurboC.a(1, state.entries);
        // Only entries that made a layer took an offscreen slot.
        if (entry.renderNode != null || entry.bitmap != null) state.offscreenCount--;
        int wantSaveCount = entry.renderNode == null && entry.bitmap == null ? entry.saveCount : 0;
        while (state.saveCount > wantSaveCount) state.restoreLayer();
        if (entry.renderNode != null) {
            TurboXHelper.flushHardwareLayer(entry, quality);
            state.canvas = entry.target;
        }
        else if (entry.bitmap != null) {
            FilterParams filter = entry.filter;
            // The native filter is applied to the bitmap pixels with the entry's filter arrays and
            // pixel scale.
            WidgetClientNative.filterPixels(entry.bitmap, (int[]) filter.types, (float[]) filter.strengths, (float[]) filter.offsetX, (float[]) filter.offsetY, (int[]) filter.colors, entry.scale);
            state.canvas = entry.target;
            Matrix inverse = new Matrix();
            // Concatenating the inverse of the raster matrix undoes the transform the layer was
            // drawn with, so the bitmap drawn at its pixel offset lands where its content was
            // recorded. If the matrix cannot be inverted, the filtered pixels are not drawn.
            if (entry.matrix.invert(inverse)) {
                state.canvas.save();
                state.canvas.concat(inverse);
                state.canvas.drawBitmap(entry.bitmap, entry.offsetX, entry.offsetY, bitmapPaint);
                state.canvas.restore();
            }
        }
        state.saveCount = entry.saveCount;
    }

    /**
     * Charges 4 bytes per pixel against bufferLimit. Fails for non-positive counts or when the
     * remaining budget is too small, and the charge is released only by resetState. Example: 1000
     * by 1000 pixels take 4,000,000 bytes.
     */
    public final boolean reserveBytes(long pixels) {
        if (pixels <= 0) return false;
        pixels <<= 2;
        if (pixels > bufferLimit - usedBytes)
            return false;
        usedBytes += pixels;
        return true;
    }
}
