/*
 * Animates a multiline text drawable between successive texts by splitting each laid-out text into
 * word or span pieces and moving, fading and scaling those pieces independently. setText builds a
 * StaticLayout and hands it to setLayout, which tokenizes it into Part objects, matches them
 * against the previous Parts and assigns each one start values and timing. Old Parts that no
 * longer fit become ExitingPart entries holding the old layout so they can fade out. draw then
 * interpolates every Part by the current uptime clock and keeps invalidating itself until no Part
 * is animating and no exit is left.
 */
package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;

public class AnimatedMultilineTextDrawable extends Drawable {
   private final TextPaint ownPaint = new TextPaint(1);
   /**
    * Parts of the current layout in text order; setLayout replaces the list and draw reads the
    * timing and start values stored on each entry.
    */
   private final ArrayList<AnimatedMultilineTextDrawable.Part> currentParts = new ArrayList();
   /**
    * Pieces of earlier layouts still fading out; draw removes each once its duration has passed,
    * and reset or cancelAnimation empties the list.
    */
   private final ArrayList<AnimatedMultilineTextDrawable.ExitingPart> exitingParts = new ArrayList();
   /**
    * Scratch path and rect shared by addTokenParts and buildCharParts, overwritten on every
    * measurement, so their contents are only valid right after computeBounds.
    */
   private final Path tmpPath = new Path();
   private final RectF tmpRect = new RectF();
   private TextPaint externalPaint;
   /**
    * Drawable-level alpha in 0..255, multiplied into each piece's own alpha at draw time.
    */
   private int alpha;
   private StaticLayout currentLayout;
   /**
    * Horizontal shift applied when drawing the current layout; every Part's targetX already
    * includes it.
    */
   private float currentLayoutXOffset;
   /**
    * Wrap width used by the two-argument setText; zero or less falls back to the display size.
    */
   private int maxWidth;
   private CharSequence currentText;
   private long animateDuration;
   private long animateDelay;
   private float scaleAmplitude;
   private boolean moveDown;
   private float moveAmplitude;
   private TimeInterpolator animateInterpolator;
   /**
    * Milliseconds between successive entering characters, capped by maxBatchWave spread over the
    * inserted count.
    */
   private long charStagger;
   private long maxBatchWave;
   private static final int MAX_LCS_CELLS = 10000;

   /**
    * Defaults: a 260 ms ease-out animation with a 14 ms character stagger capped at a 300 ms wave,
    * and pieces entering 18% of the text size away and at 82% scale.
    */
   public AnimatedMultilineTextDrawable() {
      this.animateDuration = 260L;
      this.animateDelay = 0L;
      this.charStagger = 14L;
      this.maxBatchWave = 300L;
      this.moveAmplitude = 0.18F;
      this.scaleAmplitude = 0.18F;
      this.moveDown = false;
      this.animateInterpolator = CubicBezierInterpolator.EASE_OUT_QUINT;
      this.alpha = 255;
      this.ownPaint.setTextSize((float)AndroidUtilities.dp(16.0F));
   }

   /**
    * When set, this paint is used instead of ownPaint for layouts built by setText; it is not
    * copied.
    */
   public void setTextPaint(TextPaint paint) {
      this.externalPaint = paint;
   }

   @Override
   public void setAlpha(int alpha) {
      // Clamps to the valid range, so 300 becomes 255 and -5 becomes 0.
      this.alpha = Math.max(0, Math.min(255, alpha));
   }

   @Override
   public int getAlpha() {
      return this.alpha;
   }

   @Override
   public void setColorFilter(ColorFilter colorFilter) {
      // Applies only to ownPaint, so it affects layouts built from ownPaint.
      this.ownPaint.setColorFilter(colorFilter);
   }

   @Override
   public int getOpacity() {
      return -3;
   }

   /**
    * The move amplitude is a fraction of the text size, not pixels. A null interpolator makes
    * interpolate fall back to linear progress.
    */
   public void setAnimationProperties(float moveAmplitude, long delay, long duration, TimeInterpolator interpolator) {
      this.moveAmplitude = moveAmplitude;
      this.animateDelay = delay;
      this.animateDuration = duration;
      this.animateInterpolator = interpolator;
   }

   public void setScaleProperty(float a) {
      this.scaleAmplitude = a;
   }

   public void setMoveDown(boolean down) {
      this.moveDown = down;
   }

   public void setCharWave(long charStagger, long maxBatchWave) {
      this.charStagger = charStagger;
      this.maxBatchWave = maxBatchWave;
   }

   /**
    * Changes only ownPaint; the already built layout keeps its size until the next setText.
    */
   public void setTextSize(float textSize) {
      this.ownPaint.setTextSize(textSize);
   }

   public void setTextColor(int color) {
      this.ownPaint.setColor(color);
      this.invalidateSelf();
   }

   public void setMaxWidth(int width) {
      this.maxWidth = width;
   }

   public void setTypeface(Typeface typeface) {
      this.ownPaint.setTypeface(typeface);
   }

   public TextPaint getPaint() {
      // The paint setText lays out with, preferring the external paint when one was given.
      return this.externalPaint != null ? this.externalPaint : this.ownPaint;
   }

   public CharSequence getText() {
      return this.currentText;
   }

   public StaticLayout getLayout() {
      return this.currentLayout;
   }

   /**
    * Reports the layout's wrap width, not the width of the widest line.
    */
   public float getWidth() {
      return this.currentLayout != null ? (float)this.currentLayout.getWidth() : 0.0F;
   }

   public float getHeight() {
      return this.currentLayout != null ? (float)this.currentLayout.getHeight() : 0.0F;
   }

   public void setText(CharSequence text, boolean animate) {
      this.setText(text, this.maxWidth, animate);
   }

   /**
    * A null text is treated as empty. A non-positive maxWidth wraps to the smaller display
    * dimension, so a 1080 by 2400 display wraps at 1080 pixels. The layout always starts at x
    * offset zero.
    */
   public void setText(CharSequence text, int maxWidth, boolean animate) {
      if (text == null) {
         text = "";
      }

      int width = maxWidth;
      if (maxWidth <= 0) {
         Point displaySize = AndroidUtilities.displaySize;
         width = Math.min(displaySize.x, displaySize.y);
      }

      StaticLayout newLayout = makeLayout(text, this.getPaint(), width);
      this.setLayout(newLayout, 0.0F, animate);
   }

   /**
    * A null layout clears everything without animation. If the text, width, offset and replacement
    * spans all match the current state, only the layout reference is swapped, so running
    * animations keep their Parts untouched.
    */
   public void setLayout(StaticLayout newLayout, float layoutXOffset, boolean animate) {
      if (newLayout == null) {
         this.reset();
         this.invalidateSelf();
      } else {
         CharSequence newText = newLayout.getText();
         if (this.currentLayout != null && TextUtils.equals(this.currentText, newText) && this.currentLayout.getWidth() == newLayout.getWidth() && Math.abs(this.currentLayoutXOffset - layoutXOffset) < 0.5F && !hasDifferentReplacementSpans(this.currentText, newText)) {
            this.currentLayout = newLayout;
            this.currentText = newText;
            this.currentLayoutXOffset = layoutXOffset;
         } else {
            long now = SystemClock.uptimeMillis();
            // New Parts start at rest (full alpha, scale 1, no duration), which is exactly the
            // state wanted when not animating.
            ArrayList<AnimatedMultilineTextDrawable.Part> newParts = this.tokenize(newLayout, layoutXOffset);
            if (!animate) {
               this.currentLayout = newLayout;
               this.currentLayoutXOffset = layoutXOffset;
               this.currentText = newText;
               this.currentParts.clear();
               this.currentParts.addAll(newParts);
               this.exitingParts.clear();
               this.invalidateSelf();
            } else {
               StaticLayout oldLayout = this.currentLayout;
               float oldLayoutXOffset = this.currentLayoutXOffset;
               // Copies the list because currentParts is cleared and refilled at the end while
               // oldParts is still read.
               ArrayList<AnimatedMultilineTextDrawable.Part> oldParts = new ArrayList(this.currentParts);
               int oldN = oldParts.size();
               int newN = newParts.size();
               // Each map holds the index of the matching Part on the other side, or -1 when the
               // Part was removed or inserted.
               int[] oldMap = new int[oldN];
               int[] newMap = new int[newN];
               Arrays.fill(oldMap, -1);
               Arrays.fill(newMap, -1);
               if (oldN > 0 && newN > 0) {
                  this.diffParts(oldParts, newParts, oldMap, newMap);
               }

               // By default pieces start below their target and rise; with moveDown they start
               // above. A 48 px text and a 0.18 amplitude give a start offset of 8.64 px.
               float dir = this.moveDown ? -1.0F : 1.0F;
               float moveY = newLayout.getPaint().getTextSize() * this.moveAmplitude * dir;
               // Counts the wave slots the inserted Parts will use: plain left-to-right words
               // count one slot per grapheme because they enter per character, while spans and
               // right-to-left words take one slot each.
               int insertedCount = 0;

               for(int k = 0; k < newN; ++k) {
                  if (newMap[k] < 0) {
                     AnimatedMultilineTextDrawable.Part np = newParts.get(k);
                     if (np.replacementSpanClass == null && !isRtlRange(newText, np.segStart, np.segEnd)) {
                        insertedCount += countGraphemes(newText, np.segStart, np.segEnd);
                     } else {
                        ++insertedCount;
                     }
                  }
               }

               // Spreads the wave so it never exceeds maxBatchWave: with 14 ms stagger and a 300
               // ms cap, 5 inserted slots keep 14 ms, while 30 slots get 300 / 29, about 10.3 ms.
               float stagger = insertedCount > 1 ? Math.min((float)this.charStagger, (float)this.maxBatchWave / (float)(insertedCount - 1)) : 0.0F;
               // Exits take 45% of the duration but at least 110 ms; 260 ms gives 117 ms.
               long removedDuration = Math.max(110L, (long)((float)this.animateDuration * 0.45F));
               long enterDelay = 0L;
               // Entries wait for 70% of an exit when any plain Part is removed, so 117 ms of exit
               // delays entries by 81 ms. Removed replacement-span Parts do not cause this delay.
               if (oldLayout != null) {
                  boolean hasRemoved = false;

                  for(int i = 0; i < oldN; ++i) {
                     if (oldMap[i] < 0 && oldParts.get(i).replacementSpanClass == null) {
                        hasRemoved = true;
                        break;
                     }
                  }

                  if (hasRemoved) {
                     enterDelay = (long)((float)removedDuration * 0.7F);
                  }
               }

               // Finds the latest start time among matched Parts that are still animating, so a
               // new wave does not begin while earlier pieces are still starting.
               long stabilizeUntil = now;

               int i;
               for(i = 0; i < newN; ++i) {
                  int idx = newMap[i];
                  if (idx >= 0) {
                     AnimatedMultilineTextDrawable.Part op = oldParts.get(idx);
                     if (op.isAnimating(now)) {
                        long partEnd;
                        if (op.charParts != null && op.charParts.length > 0) {
                           partEnd = op.charParts[op.charParts.length - 1].startTime;
                        } else {
                           partEnd = op.startTime;
                        }

                        if (partEnd > stabilizeUntil) {
                           stabilizeUntil = partEnd;
                        }
                     }
                  }
               }

               long waveStart = this.animateDelay + now + enterDelay;
               if (stabilizeUntil > now) {
                  // The new wave begins one stagger step after that latest start, but never later
                  // than maxBatchWave plus 150 ms from now, so a long-running wave cannot hold new
                  // text back for long.
                  long stableWaveStart = stabilizeUntil + Math.max(1L, Math.round(stagger));
                  waveStart = Math.max(waveStart, Math.min(stableWaveStart, now + this.maxBatchWave + 150L));
               }

               int insertedIndex = 0;

               AnimatedMultilineTextDrawable.Part part;
               for(i = 0; i < newN; ++i) {
                  part = newParts.get(i);
                  int oldIndex = newMap[i];
                  long enterTime;
                  if (oldIndex >= 0) {
                     AnimatedMultilineTextDrawable.Part op = oldParts.get(oldIndex);
                     // A matched Part that moved within its line slides from wherever it is now;
                     // one that changed line or is a replacement span is instead faded out at its
                     // old spot and faded in at its new one.
                     boolean sameLine = op.line == part.line;
                     boolean moved = Math.abs(part.targetX - op.targetX) > 0.5F || Math.abs(part.targetY - op.targetY) > 0.5F;
                     if (moved) {
                        if (sameLine && part.replacementSpanClass == null) {
                           // Starts the slide from the old Part's current interpolated position,
                           // alpha and scale, so an interrupted animation continues without a
                           // jump.
                           float raw = op.rawProgress(now);
                           float eased = this.interpolate(raw);
                           part.fromX = AndroidUtilities.lerp(op.fromX, op.targetX, eased);
                           part.fromY = AndroidUtilities.lerp(op.fromY, op.targetY, eased);
                           part.fromAlpha = AndroidUtilities.lerp(op.fromAlpha, 1.0F, eased);
                           part.fromScale = AndroidUtilities.lerp(op.fromScale, 1.0F, eased);
                           part.startTime = now + this.animateDelay;
                           part.duration = this.animateDuration;
                           part.endTime = part.startTime + part.duration;
                        } else {
                           if (oldLayout != null) {
                              float raw = op.rawProgress(now);
                              float eased = this.interpolate(raw);
                              float oldAlpha = AndroidUtilities.lerp(op.fromAlpha, 1.0F, eased);
                              // Skips creating an exit for a piece that is already almost
                              // invisible.
                              if (oldAlpha > 0.01F) {
                                 float ox = AndroidUtilities.lerp(op.fromX, op.targetX, eased);
                                 float oy = AndroidUtilities.lerp(op.fromY, op.targetY, eased);
                                 float os = AndroidUtilities.lerp(op.fromScale, 1.0F, eased);
                                 // fromY and toY get the same value, so the exit fades and shrinks
                                 // without moving vertically.
                                 this.exitingParts.add(new AnimatedMultilineTextDrawable.ExitingPart(oldLayout, oldLayoutXOffset, op.line, op.rect, op.hasSpan, ox, oy, oy, oldAlpha, os, now + this.animateDelay, removedDuration));
                              }
                           }

                           part.fromX = part.targetX;
                           part.fromY = part.targetY;
                           part.fromAlpha = 0.0F;
                           part.fromScale = 1.0F;
                           // The replacement fades in at its target without moving, starting
                           // halfway through the old copy's exit.
                           enterTime = now + this.animateDelay;
                           part.startTime = enterTime + removedDuration / 2L;
                           part.duration = this.animateDuration;
                           part.endTime = part.startTime + part.duration;
                        }
                     } else {
                        // An unmoved Part that is still animating inherits the old timing and
                        // character pieces unchanged; a settled one keeps the at-rest values set
                        // by the Part constructor.
                        if (op.isAnimating(now)) {
                           part.fromX = op.fromX;
                           part.fromY = op.fromY;
                           part.fromAlpha = op.fromAlpha;
                           part.fromScale = op.fromScale;
                           part.startTime = op.startTime;
                           part.duration = op.duration;
                           part.endTime = op.endTime;
                           part.charParts = op.charParts;
                        }
                     }
                  } else {
                     // plain LTR words longer than one char enter character by character
                     boolean splitChars = part.replacementSpanClass == null && part.segEnd - part.segStart > 1 && !isRtlRange(newText, part.segStart, part.segEnd);
                     // Character entry is offset by insertedIndex so that it continues the global
                     // wave across words.
                     CharPart[] cp = splitChars ? buildCharParts(newLayout, newText, part.line, part.segStart, part.segEnd, layoutXOffset, moveY, this.scaleAmplitude, waveStart, insertedIndex, stagger, this.animateDuration) : null;
                     if (cp != null && cp.length > 0) {
                        part.charParts = cp;
                        // The Part's timing spans from the first character's start to the last
                        // character's end, which is what isAnimating and rawProgress use for split
                        // Parts.
                        part.startTime = cp[0].startTime;
                        part.endTime = cp[cp.length - 1].startTime + cp[cp.length - 1].duration;
                        part.duration = part.endTime - part.startTime;
                        part.fromAlpha = 0.0F;
                        insertedIndex += cp.length;
                     } else {
                        // Non-split inserts take a single wave slot and enter from moveY away at
                        // reduced scale.
                        int waveIndex = insertedIndex++;
                        part.fromX = part.targetX;
                        part.fromY = part.targetY + moveY;
                        part.fromAlpha = 0.0F;
                        part.fromScale = 1.0F - this.scaleAmplitude;
                        enterTime = waveStart + Math.round((float)waveIndex * stagger);
                        part.startTime = enterTime;
                        part.duration = this.animateDuration;
                        part.endTime = part.startTime + part.duration;
                     }
                  }
               }

               if (oldLayout != null) {
                  // Every unmatched old Part that is still visible gets an exit built from its
                  // current interpolated position, alpha and scale.
                  for(i = 0; i < oldN; ++i) {
                     if (oldMap[i] < 0) {
                        part = oldParts.get(i);
                        float raw = part.rawProgress(now);
                        float eased = this.interpolate(raw);
                        float oldAlpha = AndroidUtilities.lerp(part.fromAlpha, 1.0F, eased);
                        if (oldAlpha > 0.01F) {
                           float ox = AndroidUtilities.lerp(part.fromX, part.targetX, eased);
                           float oy = AndroidUtilities.lerp(part.fromY, part.targetY, eased);
                           float os = AndroidUtilities.lerp(part.fromScale, 1.0F, eased);
                           this.exitingParts.add(new AnimatedMultilineTextDrawable.ExitingPart(oldLayout, oldLayoutXOffset, part.line, part.rect, part.hasSpan, ox, oy, oy, oldAlpha, os, now + this.animateDelay, removedDuration));
                        }
                     }
                  }
               }

               this.currentLayout = newLayout;
               this.currentLayoutXOffset = layoutXOffset;
               this.currentText = newText;
               this.currentParts.clear();
               this.currentParts.addAll(newParts);
               this.invalidateSelf();
            }
         }
      }
   }

   /**
    * Drops all state without invalidating; setLayout calls invalidateSelf after it.
    */
   public void reset() {
      this.currentLayout = null;
      this.currentLayoutXOffset = 0.0F;
      this.currentText = null;
      this.currentParts.clear();
      this.exitingParts.clear();
   }

   /**
    * Jumps every current Part to its final state and drops all exits, keeping the current layout.
    */
   public void cancelAnimation() {
      this.exitingParts.clear();

      for(int i = 0; i < this.currentParts.size(); ++i) {
         AnimatedMultilineTextDrawable.Part p = this.currentParts.get(i);
         p.fromX = p.targetX;
         p.fromY = p.targetY;
         p.fromAlpha = 1.0F;
         p.fromScale = 1.0F;
         p.startTime = 0L;
         p.duration = 0L;
         p.endTime = 0L;
         p.charParts = null;
      }

      this.invalidateSelf();
   }

   @Override
   public void draw(Canvas canvas) {
      // Nothing is drawn until a layout has been set.
      if (this.currentLayout != null) {
         long now = SystemClock.uptimeMillis();
         int totalLines = this.currentLayout.getLineCount();
         boolean hasMotion = false;
         // first line that has an animating part; lines above it are drawn statically
         int oldEnd = totalLines;

         int i;
         AnimatedMultilineTextDrawable.Part part;
         for(i = 0; i < this.currentParts.size(); ++i) {
            part = this.currentParts.get(i);
            if (part.isAnimating(now)) {
               hasMotion = true;
               if (part.line < oldEnd) {
                  oldEnd = part.line;
               }
            }
         }

         // When nothing moves, the whole layout is drawn in one call instead of piece by piece.
         if (!hasMotion && this.exitingParts.isEmpty()) {
            this.drawFullLayout(canvas, this.currentLayout, this.currentLayoutXOffset, this.alpha);
         } else {
            AnimatedMultilineTextDrawable.ExitingPart ep;
            // Walks backwards so finished exits can be removed by index while iterating.
            for(i = this.exitingParts.size() - 1; i >= 0; --i) {
               ep = this.exitingParts.get(i);
               long epEnd = ep.startTime + ep.duration;
               if (now >= epEnd) {
                  this.exitingParts.remove(i);
               } else {
                  // Exits animate from their starting scale toward the reduced entry scale while
                  // alpha falls to zero.
                  float raw = ep.duration > 0L ? ElapsedProgress.progress(now - ep.startTime, ep.duration, 1.0F, 0.0F) : 1.0F;
                  float eased = this.interpolate(raw);
                  float epAlpha = (1.0F - eased) * ep.fromAlpha;
                  if (!(epAlpha <= 0.005F)) {
                     float oy = AndroidUtilities.lerp(ep.fromY, ep.toY, eased);
                     float os = AndroidUtilities.lerp(ep.fromScale, 1.0F - this.scaleAmplitude, eased);
                     os = snapScale(os);
                     this.drawPartRegion(canvas, ep.layout, ep.layoutXOffset, ep.rect, ep.line, ep.fromX, oy, os, epAlpha, ep.hasSpan);
                  }
               }
            }

            if (oldEnd > 0) {
               int clipLine = Math.min(oldEnd, this.currentLayout.getLineCount()) - 1;
               canvas.save();
               canvas.translate(this.currentLayoutXOffset, 0.0F);
               int lastLine = this.currentLayout.getLineCount() - 1;
               float ly;
               if (clipLine == lastLine) {
                  // The last line gets 4 dp of extra room below so descenders are not clipped.
                  ly = (float)(this.currentLayout.getHeight() + AndroidUtilities.dp(4.0F));
               } else {
                  ly = (float)this.currentLayout.getLineBottom(clipLine);
               }

               canvas.clipRect((float)(-AndroidUtilities.dp(4.0F)), (float)(-AndroidUtilities.dp(4.0F)), (float)(this.currentLayout.getWidth() + AndroidUtilities.dp(4.0F)), ly);
               this.drawLayoutWithAlpha(canvas, this.currentLayout, this.alpha);
               canvas.restore();
            }

            // Parts on animating lines are drawn one by one: settled ones at their target, split
            // ones per character, and the others interpolated.
            for(i = 0; i < this.currentParts.size(); ++i) {
               part = this.currentParts.get(i);
               if (part.line >= oldEnd) {
                  if (!part.isAnimating(now)) {
                     this.drawPartRegion(canvas, this.currentLayout, this.currentLayoutXOffset, part.rect, part.line, part.targetX, part.targetY, 1.0F, 1.0F, part.hasSpan);
                  } else {
                     if (part.charParts != null) {
                        for(int ci = 0; ci < part.charParts.length; ++ci) {
                           AnimatedMultilineTextDrawable.CharPart cp = part.charParts[ci];
                           float arawProgress = cp.rawProgress(now);
                           // Characters whose start has not yet been reached are not drawn at all.
                           if (!(arawProgress <= 0.0F)) {
                              float acy;
                              if (arawProgress >= 1.0F) {
                                 acy = cp.targetY;
                                 this.drawPartRegion(canvas, this.currentLayout, this.currentLayoutXOffset, cp.rect, part.line, cp.targetX, acy, 1.0F, 1.0F, part.hasSpan);
                              } else {
                                 // For character pieces, the eased progress is used directly as
                                 // alpha.
                                 float acp = this.interpolate(arawProgress);
                                 if (!(acp <= 0.005F)) {
                                    acy = AndroidUtilities.lerp(cp.fromY, cp.targetY, acp);
                                    float acs = AndroidUtilities.lerp(cp.fromScale, 1.0F, acp);
                                    acs = snapScale(acs);
                                    this.drawPartRegion(canvas, this.currentLayout, this.currentLayoutXOffset, cp.rect, part.line, cp.targetX, acy, acs, acp, part.hasSpan);
                                 }
                              }
                           }
                        }
                        continue;
                     }

                     float rawProgress = part.rawProgress(now);
                     // A Part whose start is still ahead of it is drawn only if it started
                     // visible, for example a matched Part that was faded in.
                     if (rawProgress > 0.0F || !(part.fromAlpha <= 0.005F)) {
                        float eased = this.interpolate(rawProgress);
                        float a = AndroidUtilities.lerp(part.fromAlpha, 1.0F, eased);
                        if (!(a <= 0.005F)) {
                           float x = AndroidUtilities.lerp(part.fromX, part.targetX, eased);
                           float y = AndroidUtilities.lerp(part.fromY, part.targetY, eased);
                           float scale = AndroidUtilities.lerp(part.fromScale, 1.0F, eased);
                           scale = snapScale(scale);
                           this.drawPartRegion(canvas, this.currentLayout, this.currentLayoutXOffset, part.rect, part.line, x, y, scale, a, part.hasSpan);
                        }
                     }
                  }
               }
            }

            // Keeps redrawing each frame while anything moves or fades.
            if (hasMotion || !this.exitingParts.isEmpty()) {
               this.invalidateSelf();
            }

         }
      }
   }

   /**
    * Matches the longest common prefix and suffix of the two Part lists, then pairs the middle by
    * longest common subsequence when it needs at most MAX_LCS_CELLS cells; unpaired Parts count as
    * removed and inserted.
    */
   private void diffParts(List<AnimatedMultilineTextDrawable.Part> oldParts, List<AnimatedMultilineTextDrawable.Part> newParts, int[] oldMap, int[] newMap) {
      int i = 0;

      for(int n = Math.min(oldParts.size(), newParts.size()); i < n && oldParts.get(i).matches(newParts.get(i)); ++i) {
         oldMap[i] = i;
         newMap[i] = i;
      }

      int oldEnd = oldParts.size();
      int newEnd = newParts.size();
      while (oldEnd > i && newEnd > i && oldParts.get(oldEnd - 1).matches(newParts.get(newEnd - 1))) {
         --oldEnd;
         --newEnd;
         oldMap[oldEnd] = newEnd;
         newMap[newEnd] = oldEnd;
      }

      int a = oldEnd - i;
      int b = newEnd - i;
      if (a > 0 && b > 0 && (long)a * (long)b <= MAX_LCS_CELLS) {
         int[][] dp = new int[a + 1][b + 1];
         for (int x = a - 1; x >= 0; --x) {
            for (int y = b - 1; y >= 0; --y) {
               dp[x][y] = oldParts.get(i + x).matches(newParts.get(i + y)) ? dp[x + 1][y + 1] + 1 : Math.max(dp[x + 1][y], dp[x][y + 1]);
            }
         }

         int x = 0;
         int y = 0;
         while (x < a && y < b) {
            if (oldParts.get(i + x).matches(newParts.get(i + y))) {
               oldMap[i + x] = i + y;
               newMap[i + y] = i + x;
               ++x;
               ++y;
            } else if (dp[x + 1][y] >= dp[x][y + 1]) {
               ++x;
            } else {
               ++y;
            }
         }
      }

   }

   private void drawFullLayout(Canvas canvas, StaticLayout layout, float xOffset, int layoutAlpha) {
      if (layoutAlpha > 0) {
         canvas.save();
         canvas.translate(xOffset, 0.0F);
         this.drawLayoutWithAlpha(canvas, layout, layoutAlpha);
         canvas.restore();
      }
   }

   /**
    * Scales the paint's own alpha temporarily and restores it, so 128 applied to a paint alpha of
    * 255 draws at 128.
    */
   private void drawLayoutWithAlpha(Canvas canvas, StaticLayout layout, int layoutAlpha) {
      if (layoutAlpha >= 255) {
         layout.draw(canvas);
      } else {
         Paint paint = layout.getPaint();
         int oldAlpha = paint.getAlpha();
         paint.setAlpha(layoutAlpha * oldAlpha / 255);
         layout.draw(canvas);
         paint.setAlpha(oldAlpha);
      }

   }

   /**
    * Draws one piece by drawing the whole layout shifted by dx and dy and clipped to the piece's
    * rect. With rect.left 40, an offset of 10 and targetX 50, dx is 0. Scaling is around the
    * piece's centre. The first and last lines extend the clip by 4 dp so ascenders and descenders
    * survive.
    */
   private void drawPartRegion(Canvas canvas, StaticLayout layout, float layoutXOffset, RectF rect, int line, float targetX, float targetY, float targetScale, float alphaMul, boolean useSaveLayer) {
      int partAlpha = Math.max(0, Math.min(255, Math.round((float)this.alpha * alphaMul)));
      if (partAlpha > 0) {
         float dx = targetX - (rect.left + layoutXOffset);
         float dy = targetY - rect.top;
         float clipTop = rect.top;
         if (line == 0) {
            clipTop -= (float)AndroidUtilities.dp(4.0F);
         }

         float clipBottom = rect.bottom;
         if (line == layout.getLineCount() - 1) {
            clipBottom += (float)AndroidUtilities.dp(4.0F);
         }

         canvas.save();
         canvas.translate(dx, dy);
         if (targetScale != 1.0F) {
            canvas.scale(targetScale, targetScale, rect.centerX() + layoutXOffset, rect.centerY());
         }

         canvas.translate(layoutXOffset, 0.0F);
         canvas.clipRect(rect.left, clipTop, rect.right, clipBottom);
         if (partAlpha < 255) {
            // Pieces carrying spans are faded with a layer, since the spans may draw with their
            // own paints; plain pieces just scale the paint's alpha.
            if (useSaveLayer) {
               int c = canvas.saveLayerAlpha(rect.left, clipTop, rect.right, clipBottom, partAlpha, 31);
               layout.draw(canvas);
               canvas.restoreToCount(c);
            } else {
               Paint paint = layout.getPaint();
               int oldAlpha = paint.getAlpha();
               paint.setAlpha(partAlpha * oldAlpha / 255);
               layout.draw(canvas);
               paint.setAlpha(oldAlpha);
            }
         } else {
            layout.draw(canvas);
         }

         canvas.restore();
      }
   }

   /**
    * Clamps progress to 0..1 before easing, so times before the start or after the end give exact
    * end values.
    */
   private float interpolate(float t) {
      if (t <= 0.0F) {
         return 0.0F;
      } else if (t >= 1.0F) {
         return 1.0F;
      } else {
         TimeInterpolator ip = this.animateInterpolator;
         return ip == null ? t : ip.getInterpolation(t);
      }
   }

   /**
    * Both branches build a left-aligned layout without extra font padding.
    */
   private static StaticLayout makeLayout(CharSequence text, TextPaint paint, int width) {
      if (Build.VERSION.SDK_INT >= 24) {
         return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setBreakStrategy(0).setHyphenationFrequency(0).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build();
      } else {
         return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
      }
   }

   /**
    * Snaps scales within 0.001 of 1 to exactly 1 so drawPartRegion can skip the scale call.
    */
   private static float snapScale(float s) {
      return Math.abs(1.0F - s) < 0.001F ? 1.0F : s;
   }

   /**
    * Tokenizes into replacement spans (always whole), single ideographs or separable punctuation
    * marks, and runs of other characters ended by whitespace, a span start or such a character.
    * Whitespace never becomes a Part. For example, "Hi, you" yields "Hi", "," and "you".
    */
   private ArrayList<AnimatedMultilineTextDrawable.Part> tokenize(StaticLayout layout, float xOffset) {
      ArrayList<AnimatedMultilineTextDrawable.Part> parts = new ArrayList();
      CharSequence text = layout.getText();
      int n = text.length();
      if (n == 0) {
         return parts;
      } else {
         Spanned spanned = text instanceof Spanned ? (Spanned)text : null;
         List<int[]> rs;
         List cs;
         if (spanned == null) {
            rs = Collections.emptyList();
            cs = rs;
         } else {
            ReplacementSpan[] spans = spanned.getSpans(0, n, ReplacementSpan.class);
            if (spans != null && spans.length > 0) {
               // Sorting by start lets a single cursor si walk the span ranges in step with i.
               Arrays.sort(spans, (first, second) -> Integer.compare(spanned.getSpanStart(first), spanned.getSpanStart(second)));
               rs = new ArrayList(spans.length);
               cs = new ArrayList(spans.length);

               for(int k = 0; k < spans.length; ++k) {
                  int s = spanned.getSpanStart(spans[k]);
                  int e = spanned.getSpanEnd(spans[k]);
                  if (s >= 0 && e > s) {
                     rs.add(new int[]{s, e});
                     cs.add(spans[k].getClass());
                  }
               }
            } else {
               rs = Collections.emptyList();
               cs = rs;
            }
         }

         int si = 0;
         int i = 0;

         while(i < n) {
            // Skips spans that already end at or before the current position.
            while(si < rs.size() && rs.get(si)[1] <= i) {
               ++si;
            }

            if (si < rs.size() && rs.get(si)[0] == i) {
               // a replacement span is always one token
               int s = rs.get(si)[0];
               i = rs.get(si)[1];
               this.addTokenParts(parts, layout, text, s, i, (Class)cs.get(si), true, xOffset);
               ++si;
            } else if (Character.isWhitespace(text.charAt(i))) {
               ++i;
            } else {
               int codePoint = Character.codePointAt(text, i);
               int end;
               if (Character.isIdeographic(codePoint) || isSeparablePunctuation(codePoint)) {
                  end = i + Character.charCount(codePoint);
               } else {
                  int nextBoundary = si < rs.size() ? rs.get(si)[0] : n;
                  int nextCodePoint;
                  // Code points are read whole, so a surrogate pair is never split. The ideograph
                  // check starts after the first code point because the first one was already
                  // handled by the branch above.
                  for(end = i; end < nextBoundary && !Character.isWhitespace(text.charAt(end)); end += Character.charCount(nextCodePoint)) {
                     nextCodePoint = Character.codePointAt(text, end);
                     if (end > i && (Character.isIdeographic(nextCodePoint) || isSeparablePunctuation(nextCodePoint))) {
                        break;
                     }
                  }
               }

               if (end > i) {
                  boolean tokenHasSpan = false;
                  if (spanned != null) {
                     // Marks tokens covered by any span so drawPartRegion fades them with a layer.
                     tokenHasSpan = spanned.getSpans(i, end, Object.class).length > 0;
                  }

                  this.addTokenParts(parts, layout, text, i, end, (Class)null, tokenHasSpan, xOffset);
               }

               i = end;
            }
         }

         return parts;
      }
   }

   /**
    * Creates one Part for each line the token touches, so a word wrapped over two lines gives two
    * Parts with the same text range split at the line break.
    */
   private void addTokenParts(ArrayList<AnimatedMultilineTextDrawable.Part> out, StaticLayout layout, CharSequence text, int start, int end, Class<?> replacementSpanClass, boolean hasSpan, float xOffset) {
      int firstLine = layout.getLineForOffset(start);
      int lastLine = layout.getLineForOffset(Math.max(start, end - 1));

      for(int line = firstLine; line <= lastLine; ++line) {
         int ls = Math.max(start, layout.getLineStart(line));
         int le = Math.min(end, layout.getLineEnd(line));
         if (le > ls) {
            this.tmpPath.reset();
            layout.getSelectionPath(ls, le, this.tmpPath);
            this.tmpPath.computeBounds(this.tmpRect, true);
            // A zero-area selection path falls back to horizontal positions; at the end of a line,
            // the line's right edge is used.
            if (this.tmpRect.width() <= 0.0F || this.tmpRect.height() <= 0.0F) {
               float l = layout.getPrimaryHorizontal(ls);
               float r = le >= layout.getLineEnd(line) ? layout.getLineRight(line) : layout.getPrimaryHorizontal(le);
               this.tmpRect.set(Math.min(l, r), (float)layout.getLineTop(line), Math.max(l, r), (float)layout.getLineBottom(line));
            }

            if (!(this.tmpRect.width() <= 0.0F) && !(this.tmpRect.height() <= 0.0F)) {
               // The rect is widened outward to whole pixels and always covers the full line
               // height, so clipping does not cut glyph edges.
               RectF rect = new RectF((float)Math.floor(this.tmpRect.left), (float)layout.getLineTop(line), (float)Math.ceil(this.tmpRect.right), (float)layout.getLineBottom(line));
               String key = text.subSequence(ls, le).toString();
               out.add(new AnimatedMultilineTextDrawable.Part(key, replacementSpanClass, line, ls, le, rect, hasSpan, xOffset));
            }
         }
      }

   }

   /**
    * Counts code points, with trailing non-spacing marks folded into the character before them;
    * "e" followed by a combining accent counts as one.
    */
   private static int countGraphemes(CharSequence text, int start, int end) {
      int count = 0;

      for(int i = start; i < end; ++count) {
         i += Character.charCount(Character.codePointAt(text, i));

         // combining marks (NON_SPACING_MARK) belong to the preceding character
         while(i < end && Character.getType(text.charAt(i)) == 6) {
            ++i;
         }
      }

      return count;
   }

   /**
    * True as soon as one code point has one of the two right-to-left directionality classes.
    */
   private static boolean isRtlRange(CharSequence text, int start, int end) {
      for(int i = start; i < end; i += Character.charCount(Character.codePointAt(text, i))) {
         int dir = Character.getDirectionality(Character.codePointAt(text, i));
         if (dir == 1 || dir == 2) {
            return true;
         }
      }

      return false;
   }

   /**
    * Code points that always form their own token even when touching a word.
    */
   private static boolean isSeparablePunctuation(int codePoint) {
      switch (codePoint) {
         case 33:
         case 44:
         case 46:
         case 58:
         case 59:
         case 63:
         case 171:
         case 187:
         case 1548:
         case 1563:
         case 1567:
         case 8230:
         case 12290:
         case 65292:
            return true;
         default:
            return false;
      }
   }

   /**
    * Builds one CharPart per character cluster, timed by its global wave index. Inner edges keep
    * exact fractional positions so neighbours meet without gaps; only the outer edges are rounded
    * outward. Returns null when no cluster has an area, so the caller falls back to animating the
    * whole Part.
    */
   private CharPart[] buildCharParts(StaticLayout layout, CharSequence text, int line, int segStart, int segEnd, float layoutXOffset, float motionFromDy, float motionScaleAmplitude, long charStartBase, int globalCharIndex, float stagger, long animateDuration) {
      ArrayList<CharPart> result = new ArrayList(segEnd - segStart);
      int ci = globalCharIndex;
      float lineTop = (float)layout.getLineTop(line);
      float lineBottom = (float)layout.getLineBottom(line);

      int cluster;
      for(int i = segStart; i < segEnd; i = cluster) {
         cluster = i + Character.charCount(Character.codePointAt(text, i));

         while(cluster < segEnd && Character.getType(text.charAt(cluster)) == 6) {
            ++cluster;
         }

         this.tmpPath.reset();
         layout.getSelectionPath(i, cluster, this.tmpPath);
         this.tmpPath.computeBounds(this.tmpRect, true);
         if (this.tmpRect.width() <= 0.0F || this.tmpRect.height() <= 0.0F) {
            float l = layout.getPrimaryHorizontal(i);
            float r = cluster >= layout.getLineEnd(line) ? layout.getLineRight(line) : layout.getPrimaryHorizontal(cluster);
            this.tmpRect.set(Math.min(l, r), lineTop, Math.max(l, r), lineBottom);
         }

         if (!(this.tmpRect.width() <= 0.0F) && !(this.tmpRect.height() <= 0.0F)) {
            float left = i == segStart ? (float)Math.floor(this.tmpRect.left) : this.tmpRect.left;
            float right = cluster == segEnd ? (float)Math.ceil(this.tmpRect.right) : this.tmpRect.right;
            RectF rect = new RectF(left, lineTop, right, lineBottom);
            // The start time is the wave base plus index times stagger: index 3 at a 14 ms stagger
            // starts 42 ms after the base.
            long startTime = charStartBase + Math.round((float)ci * stagger);
            result.add(new AnimatedMultilineTextDrawable.CharPart(rect, layoutXOffset, motionFromDy, motionScaleAmplitude, startTime, animateDuration));
            ++ci;
         }
      }

      if (result.isEmpty()) {
         return null;
      } else {
         return result.toArray(new CharPart[0]);
      }
   }

   /**
    * Compares span class and range pairwise in the order getSpans returns them. An unspanned text
    * counts as having zero spans, so plain text against a spanned text without replacement spans
    * is not different.
    */
   private static boolean hasDifferentReplacementSpans(CharSequence oldText, CharSequence newText) {
      ReplacementSpan[] oldSpans;
      boolean oldIsSpanned;
      if (oldText instanceof Spanned) {
         oldSpans = ((Spanned)oldText).getSpans(0, oldText.length(), ReplacementSpan.class);
         oldIsSpanned = true;
      } else {
         oldSpans = null;
         oldIsSpanned = false;
      }

      ReplacementSpan[] newSpans = null;
      boolean newIsSpanned;
      if (newText instanceof Spanned) {
         newSpans = ((Spanned)newText).getSpans(0, newText.length(), ReplacementSpan.class);
         newIsSpanned = true;
      } else {
         newIsSpanned = false;
      }

      if (!oldIsSpanned && !newIsSpanned) {
         return false;
      } else {
         int oldLen = oldSpans != null ? oldSpans.length : 0;
         int newLen = newSpans != null ? newSpans.length : 0;
         if (oldLen != newLen) {
            return true;
         } else {
            for(int i = 0; i < oldLen; ++i) {
               if (oldSpans[i].getClass() != newSpans[i].getClass()) {
                  return true;
               }

               int oldStart = ((Spanned)oldText).getSpanStart(oldSpans[i]);
               int newStart = ((Spanned)newText).getSpanStart(newSpans[i]);
               int oldEnd = ((Spanned)oldText).getSpanEnd(oldSpans[i]);
               int newEnd = ((Spanned)newText).getSpanEnd(newSpans[i]);
               if (oldStart != newStart || oldEnd != newEnd) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * One character of an entering word; it rises and grows while its alpha follows the eased
    * progress, and it never moves horizontally.
    */
   private static final class CharPart {
      final RectF rect;
      final float targetX;
      final float targetY;
      final float fromY;
      final float fromScale;
      final long startTime;
      final long duration;

      CharPart(RectF rect, float layoutXOffset, float motionFromDy, float motionScaleAmplitude, long startTime, long duration) {
         this.rect = rect;
         this.targetX = layoutXOffset + rect.left;
         this.targetY = rect.top;
         this.fromY = this.targetY + motionFromDy;
         this.fromScale = 1.0F - motionScaleAmplitude;
         this.startTime = startTime;
         this.duration = duration;
      }

      /**
       * Returns 0 before the start, a linear fraction during the run, and 1 after the end or when
       * the duration is zero.
       */
      float rawProgress(long now) {
         if (this.duration > 0L) {
            if (now <= this.startTime) {
               return 0.0F;
            }
            if (now < this.startTime + this.duration) {
               return (float)(now - this.startTime) / (float)this.duration;
            }
         }
         return 1.0F;
      }
   }

   /**
    * A snapshot of a vanishing piece that keeps its own layout reference, so it can still be drawn
    * after the current layout has been replaced.
    */
   private static final class ExitingPart {
      final StaticLayout layout;
      final float layoutXOffset;
      final int line;
      final RectF rect;
      final boolean hasSpan;
      final float fromX;
      final float fromY;
      final float toY;
      final float fromAlpha;
      final float fromScale;
      final long startTime;
      final long duration;

      ExitingPart(StaticLayout layout, float layoutXOffset, int line, RectF rect, boolean hasSpan, float fromX, float fromY, float toY, float fromAlpha, float fromScale, long startTime, long duration) {
         this.layout = layout;
         this.layoutXOffset = layoutXOffset;
         this.line = line;
         this.rect = rect;
         this.hasSpan = hasSpan;
         this.fromX = fromX;
         this.fromY = fromY;
         this.toY = toY;
         this.fromAlpha = fromAlpha;
         this.fromScale = fromScale;
         this.startTime = startTime;
         this.duration = duration;
      }
   }

   /**
    * A token piece on one line; its target is fixed by the layout, while its start values and
    * timing change as animations are set up or cancelled.
    */
   private static final class Part {
      final String key;
      final Class<?> replacementSpanClass;
      final int line;
      final int segStart;
      final int segEnd;
      final RectF rect;
      final boolean hasSpan;
      final float targetX;
      final float targetY;
      float fromX;
      float fromY;
      float fromAlpha;
      float fromScale;
      long startTime;
      long duration;
      long endTime;
      AnimatedMultilineTextDrawable.CharPart[] charParts;

      Part(String key, Class<?> replacementSpanClass, int line, int segStart, int segEnd, RectF rect, boolean hasSpan, float layoutXOffset) {
         this.key = key;
         this.replacementSpanClass = replacementSpanClass;
         this.line = line;
         this.segStart = segStart;
         this.segEnd = segEnd;
         this.rect = rect;
         this.hasSpan = hasSpan;
         this.targetX = layoutXOffset + rect.left;
         this.targetY = rect.top;
         this.fromX = this.targetX;
         this.fromY = this.targetY;
         this.fromAlpha = 1.0F;
         this.fromScale = 1.0F;
      }

      /**
       * Split Parts measure progress over the whole character wave, from endTime - startTime;
       * others use duration.
       */
      float rawProgress(long now) {
         if (this.charParts != null) {
            long span = this.endTime - this.startTime;
            if (span <= 0L) {
               return 1.0F;
            } else if (now <= this.startTime) {
               return 0.0F;
            } else {
               return now >= this.endTime ? 1.0F : (float)(now - this.startTime) / (float)span;
            }
         } else if (this.duration <= 0L) {
            return 1.0F;
         } else if (now <= this.startTime) {
            return 0.0F;
         } else {
            return now >= this.startTime + this.duration ? 1.0F : (float)(now - this.startTime) / (float)this.duration;
         }
      }

      /**
       * Split Parts animate until the last character finishes; others animate only when they have
       * a positive duration that has not yet elapsed.
       */
      boolean isAnimating(long now) {
         if (this.charParts != null) {
            return now < this.endTime;
         } else {
            return this.duration > 0L && now < this.startTime + this.duration;
         }
      }

      /**
       * Parts match on identical text. A replacement span must also match by span class, and a
       * span never matches plain text.
       */
      public boolean matches(AnimatedMultilineTextDrawable.Part other) {
         if (this.replacementSpanClass == null && other.replacementSpanClass == null) {
            return this.key.equals(other.key);
         } else {
            return this.replacementSpanClass == other.replacementSpanClass && this.key.equals(other.key);
         }
      }
   }
}
