/*
 * Renders a three-stop radial gradient into a small bitmap with about 160 texels on the longer
 * side through Utilities.generateQrBackdrop, and draw() stretches it over the view. update()
 * rebuilds only when the size, colors or dark flag change, then copies the texels through a color
 * filter into sectionsBitmap, bumps generation and resets texelsMatrix, which maps texels to view
 * pixels. drawSection and the BlurSource pass that copy to a BitmapBlurSource under that matrix,
 * optionally panned. Until the first successful update every drawing call is a no-op.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.Utilities;

import unnamed.BitmapBlurSource;
import unnamed.BlurSource;

// A low-resolution radial backdrop rendered into a texel bitmap and scaled up
// when drawn, plus a re-saturated, dimmed copy that glass sections blur from.
public class ProfileBackdrop {

	// Number of texels along the longer side of the backdrop.
	private static final float TEXELS = 160f;
	// Vertical position of the gradient center, as a fraction of the height.
	private static final float CENTER_Y = .2f;
	/**
	 * Used both as the middle stop position (geom[6]) and as the blend fraction that makes the
	 * middle color.
	 */
	private static final float MIDDLE_STOP = .5f;

	/**
	 * Bitmap filtering smooths the large upscale from texels to pixels.
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint sectionsPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();
	private final Matrix texelsMatrix = new Matrix();
	private final Matrix sectionsMatrix = new Matrix();
	private final BitmapBlurSource sectionsSource = new BitmapBlurSource();
	/**
	 * Scratch arrays refilled on each rebuild and passed to generateQrBackdrop.
	 */
	private final float[] geom = new float[7];
	private final int[] colors = new int[3];
	private final RectF sourceRect = new RectF();
	private Bitmap bitmap;
	// The backdrop texels drawn through the sections color matrix.
	private Bitmap sectionsBitmap;
	/**
	 * Incremented once per rebuild so blur consumers can tell the sections bitmap changed.
	 */
	private long generation;
	/**
	 * View pixels per texel, set in update().
	 */
	private float cell;

	private int width, height;
	private int centerColor, edgeColor;
	private boolean dark;

	// Exposes the sections bitmap as a blur source; the generation id changes
	// on every rebuild.
	private final BlurSource sectionsGlassSource = new BlurSource() {
		@Override
		public long getGenerationId() { return generation; }
		@Override
		public void draw(Canvas canvas, float left, float top, float right, float bottom) {
			if (sectionsBitmap == null) return;
			// Uses the unpanned texel matrix, unlike drawSection.
			sectionsSource.matrix.set(texelsMatrix);
			sourceRect.set(left, top, right, bottom);
			sectionsSource.draw(canvas, sourceRect, 0, 0, 1f);
		}
	};

	// Boosts saturation and dims the colors, slightly less dimmed in the dark theme.
	private static ColorMatrix createSectionsMatrix(boolean darkTheme) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(darkTheme ? 1.25f : 1.4f);
		ColorMatrix dim = new ColorMatrix();
		dim.setScale(darkTheme ? 0.79f : 0.75f, darkTheme ? 0.79f : 0.75f, darkTheme ? 0.79f : 0.75f, 1f);
		matrix.postConcat(dim);
		return matrix;
	}

	// Draws the sections bitmap shifted by the given pan offset.
	public void drawSection(Canvas canvas, RectF clip, float cx, float cy, float r, float panX, float panY) {
		if (sectionsBitmap == null) return;
		sectionsMatrix.set(texelsMatrix);
		// Pan moves the content opposite to the offset; panX = 10 shifts the sections image 10px
		// left.
		sectionsMatrix.postTranslate(-panX, -panY);
		sectionsSource.matrix.set(sectionsMatrix);
		sectionsSource.draw(canvas, clip, cx, cy, r);
	}

	public BlurSource getSectionsSource() {
		return sectionsGlassSource;
	}

	public void draw(Canvas canvas, float alpha) {
		if (bitmap == null || alpha <= 0) return;
		// Texel i is centered at i * cell; e.g. 320x160 gives cell 2, 161 columns and dst from -1
		// to 321.
		dst.set(-cell / 2f, -cell / 2f, (bitmap.getWidth() - .5f) * cell, (bitmap.getHeight() - .5f) * cell);
		paint.setAlpha(Math.round(255 * Math.min(1f, alpha)));
		canvas.drawBitmap(bitmap, null, dst, paint);
	}

	// The color of the top row's middle texel, or 0 before the first build.
	public int getTopColor() {
		// getPixel reads the middle of row 0, the top edge of the gradient.
		return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, 0);
	}

	public boolean isReady() {
		return bitmap != null;
	}

	// Returns true when a rebuild happened (the caller must repaint).
	public boolean update(int w, int h, int centerColor, int edgeColor, boolean dark) {
		// A zero or negative size keeps the previous bitmaps and reports no rebuild.
		if (w <= 0 || h <= 0) return false;
		if (bitmap != null && width == w && height == h
				&& this.centerColor == centerColor && this.edgeColor == edgeColor
				&& this.dark == dark) {
			return false;
		}
		width = w;
		height = h;
		this.centerColor = centerColor;
		this.edgeColor = edgeColor;
		// The color filter is rebuilt only on the first build or when the dark flag flips.
		if (this.dark != dark || sectionsPaint.getColorFilter() == null) {
			this.dark = dark;
			sectionsPaint.setColorFilter(new ColorMatrixColorFilter(createSectionsMatrix(dark)));
		}

		// E.g. 1080x600 gives cell 6.75, cols ceil(160)+1 = 161 and rows ceil(88.9)+1 = 90; the
		// extra texel covers the half-texel shift at the far edges.
		cell = Math.max(w, h) / TEXELS;
		int cols = (int) Math.ceil(w / cell) + 1;
		int rows = (int) Math.ceil(h / cell) + 1;
		// Both bitmaps are reallocated together only when the grid changes, otherwise they are
		// reused.
		if (bitmap == null || bitmap.getWidth() != cols || bitmap.getHeight() != rows) {
			bitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888);
			sectionsBitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888);
		}
		float centerX = w / 2f;
		float centerY = h * CENTER_Y;
		geom[0] = 1f;
		geom[1] = centerX;
		geom[2] = centerY;
		geom[3] = 0f;
		geom[4] = 0f;
		// Inverse of the distance from the center to the bottom corner.
		geom[5] = 1f / (float) Math.hypot(centerX, h - centerY);
		geom[6] = MIDDLE_STOP;
		colors[0] = centerColor;
		// Middle color sits halfway between the center and edge colors.
		colors[1] = ColorUtils.blendARGB(centerColor, edgeColor, MIDDLE_STOP);
		colors[2] = edgeColor;
		Utilities.generateQrBackdrop(bitmap, null, cell, 1, geom, colors, null);
		// Clears the reused bitmap so the filtered draw does not blend with the previous contents.
		sectionsBitmap.eraseColor(0);
		new Canvas(sectionsBitmap).drawBitmap(bitmap, 0f, 0f, sectionsPaint);
		sectionsSource.setBitmap(sectionsBitmap);
		// Bumped only after the new sections bitmap is installed, so the new id always matches the
		// new content.
		generation++;
		texelsMatrix.setScale(cell, cell);
		// Shift back half a texel so texel centers land on their cell positions.
		texelsMatrix.postTranslate(-cell / 2f, -cell / 2f);
		return true;
	}
}
