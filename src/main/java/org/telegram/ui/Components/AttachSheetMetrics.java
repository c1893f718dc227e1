/*
 * Holds one frame's layout values for the attach sheet. The caller calls begin, fills the public
 * fields and may put extra values, then calls commit. commit appends every field to a float array
 * in a fixed order and compares it position by position with the last committed frame, along with
 * the current and next objects. The two arrays are swapped instead of reallocated, and generation
 * counts changed frames so readers can tell whether their cached state is stale.
 */
package org.telegram.ui.Components;

import android.graphics.RectF;

import java.util.Arrays;

/**
 * Per-frame layout values of the attach sheet; {@link #commit} tells
 * whether any of them changed since the last committed frame.
 */
public final class AttachSheetMetrics {

  public final int[] itemTop = new int[2];

  public final float[] restTop = new float[2];

  public int containerHeight;

  public int headerRowHeight;

  public float headerRowTop;

  public float headerOffset;

  public int windowHeight, containerWidth;

  public float sheetTop;

  public int insetTop, insetBottom;

  /** The content column's horizontal bounds. */
  public int columnLeft, columnRight;

  public boolean sliding;
  public float slide, pin;

  public float openOvershoot;

  public float round;

  public boolean switching;
  public float switchFade;
  public float switchDip, switchFromTop, switchFromEdge;

  public int backgroundColor;
  public boolean backgroundOpaque;

  public final RectF topPanel = new RectF();

  public final RectF bottomPanel = new RectF();
  public float topPanelAlpha, bottomPanelAlpha;

  public float topFadeBottom, topFadeAlpha;

  public float bottomFadeTop, bottomFadeAlpha;

  /** Incremented by commit() whenever a value changed. */
  public int generation;

  /**
   * 48 slots: commit adds 44 values, leaving room for 4 extra puts before the arrays grow.
   */
  private float[] values = new float[48];
  private float[] lastValues = new float[48];
  private int lastCount = -1;
  /**
   * Compared by reference, not equals.
   */
  private Object lastCurrent, lastNext;
  private int valueCount;

  /**
   * Must run before each frame's puts; without it the count keeps growing and every commit reports
   * a change.
   */
  public void begin () {
    valueCount = 0;
  }

  /** Compares this frame's values with the last committed ones and returns whether anything changed. */
  public boolean commit (Object current, Object next) {
    // Comparison is by position, so the order here must stay the same from frame to frame.
    put(itemTop[0]); put(itemTop[1]);
    put(windowHeight); put(containerWidth); put(containerHeight);
    put(insetTop); put(insetBottom); put(columnLeft); put(columnRight); put(headerOffset); put(restTop[0]); put(restTop[1]);
    put(pin);
    put(switching ? 1f : 0f); put(switchFade);
    put(switchDip); put(switchFromTop); put(switchFromEdge);
    put(sliding ? 1f : 0f); put(slide);
    put(openOvershoot);
    // The color is split into two 16-bit halves because a float holds integers exactly only up to
    // 2^24: 0xFF202020 becomes 0xFF20 and 0x2020.
    put(sheetTop); put(round); put(backgroundColor >>> 16); put(backgroundColor & 0xffff); put(backgroundOpaque ? 1f : 0f);
    put(topPanel.left); put(topPanel.top); put(topPanel.right); put(topPanel.bottom); put(topPanelAlpha);
    put(bottomPanel.left); put(bottomPanel.top); put(bottomPanel.right); put(bottomPanel.bottom); put(bottomPanelAlpha);
    put(headerRowHeight); put(headerRowTop);
    put(topFadeBottom); put(topFadeAlpha); put(bottomFadeTop); put(bottomFadeAlpha);
    // A different object or value count counts as a change without scanning the values.
    boolean changed = current != lastCurrent || next != lastNext || valueCount != lastCount;
    if (!changed) {
      for (int i = 0; i < valueCount; i++) {
        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        if (Float.compare(values[i], lastValues[i]) != 0) { changed = true; break; }
      }
    }
    // The values just committed become last frame's for the next diff.
    float[] swap = lastValues;
    lastValues = values;
    values = swap;
    lastCount = valueCount;
    lastCurrent = current;
    lastNext = next;
    if (changed) generation++;
    return changed;
  }

  public void put (float v) {
    // Both arrays grow together, 48 to 96, so they stay the same length for the swap.
    if (valueCount == values.length) {
      values = Arrays.copyOf(values, valueCount << 1);
      lastValues = Arrays.copyOf(lastValues, valueCount << 1);
    }
    values[valueCount++] = v;
  }

  /**
   * Linear blend: t=0 gives a, t=1 gives b, and lerp(10, 20, 0.25) is 12.5.
   */
  public static float lerp (float a, float b, float t) {
    return a + (b - a) * t;
  }
}
