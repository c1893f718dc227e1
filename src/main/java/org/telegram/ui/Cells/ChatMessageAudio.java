/*
 * Sizes, lays out and draws the audio parts of a chat message (music tracks and voice notes) for
 * one ChatMessageCell, reading and writing that cell's fields directly rather than keeping its own
 * copy. setMusicContent or setVoiceContent runs when a message is bound and fixes backgroundWidth,
 * totalHeight and the reactions block. layoutMusic then derives the button, seek bar and time text
 * positions from backgroundWidth. drawMusic, drawVoiceDuration and drawTranscribeButton paint
 * every frame from those positions. They recolor shared Theme paints before each draw, and
 * toSeekBarProgress carries a cross-fade across frames.
 */
package org.telegram.ui.Cells;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextUtils;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LayoutMath;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.TranscribeButton;

/**
 * Holds a back-reference to its cell plus per-message text layouts and animation state; every
 * method works by mutating fields of that cell.
 */
class ChatMessageAudio {
    /**
     * Fixed for the object's lifetime, so one ChatMessageAudio always serves the same cell.
     */
    final private ChatMessageCell cell;

    public ChatMessageAudio(ChatMessageCell cell) {
        this.cell = cell;
    }

    /**
     * Gives the anonymous TranscribeButton subclass built in drawTranscribeButton a way to reach
     * the cell through ChatMessageAudio.this.
     */
    public static ChatMessageCell getCell(ChatMessageAudio audio) {
        return audio.cell;
    }


    /**
     * Title and performer text layouts drawn by drawMusic without a null check, so both must be
     * assigned before it runs; songX and performerX are extra horizontal offsets added to
     * timeAudioX.
     */
    StaticLayout songLayout, performerLayout;
    int songX, performerX;

    /**
     * x and y are the bubble origin and are used only to place the menu drawable; everything else
     * is positioned from cell fields such as timeAudioX, namesOffset and getMediaOffsetY().
     */
    public void drawMusic(Canvas canvas, float x, float y) {
        // Outgoing messages use the out color keys; a drawn selection background or a nonzero
        // buttonPressed switches to the Selected variants. The seek bar is recolored only in the
        // link-preview branch below.
        if (this.cell.currentMessageObject.isOutOwner()) {
            Theme.chat_audioTitlePaint.setColor(this.cell.getThemedColor(Theme.key_chat_outAudioTitleText));
            Theme.chat_audioPerformerPaint.setColor(this.cell.getThemedColor(this.cell.isDrawSelectionBackground() ? Theme.key_chat_outAudioPerformerSelectedText : Theme.key_chat_outAudioPerformerText));
            Theme.chat_audioTimePaint.setColor(this.cell.getThemedColor(this.cell.isDrawSelectionBackground() ? Theme.key_chat_outAudioDurationSelectedText : Theme.key_chat_outAudioDurationText));
            this.cell.radialProgress.setProgressColor(this.cell.getThemedColor(this.cell.isDrawSelectionBackground() || this.cell.buttonPressed != 0 ? Theme.key_chat_outAudioSelectedProgress : Theme.key_chat_outAudioProgress));
        } else {
            // Incoming message with a link preview: the title takes the link line's color exactly,
            // and the other colors are passed through Theme.adaptHue with that color so the player
            // follows the preview's accent.
            if (this.cell.linkLine != null && this.cell.hasLinkPreview) {
                Theme.chat_audioTitlePaint.setColor(this.cell.linkLine.getColor());
                Theme.chat_audioPerformerPaint.setColor(Theme.adaptHue(this.cell.getThemedColor(this.cell.isDrawSelectionBackground() ? Theme.key_chat_inAudioPerformerSelectedText : Theme.key_chat_inAudioPerformerText), this.cell.linkLine.getColor()));
                Theme.chat_audioTimePaint.setColor(Theme.adaptHue(this.cell.getThemedColor(this.cell.isDrawSelectionBackground() ? Theme.key_chat_inAudioDurationSelectedText : Theme.key_chat_inAudioDurationText), this.cell.linkLine.getColor()));
                this.cell.radialProgress.setProgressColor(Theme.adaptHue(this.cell.getThemedColor(this.cell.isDrawSelectionBackground() || this.cell.buttonPressed != 0 ? Theme.key_chat_inAudioSelectedProgress : Theme.key_chat_inAudioProgress), this.cell.linkLine.getColor()));
                this.cell.seekBar.setColors(Theme.adaptHue(this.cell.getThemedColor(Theme.key_chat_inAudioSeekbar), this.cell.linkLine.getColor()), Theme.adaptHue(this.cell.getThemedColor(Theme.key_chat_inAudioCacheSeekbar), this.cell.linkLine.getColor()), Theme.adaptHue(this.cell.getThemedColor(Theme.key_chat_inAudioSeekbarFill), this.cell.linkLine.getColor()), Theme.adaptHue(this.cell.getThemedColor(Theme.key_chat_inAudioSeekbarFill), this.cell.linkLine.getColor()), Theme.adaptHue(this.cell.getThemedColor(Theme.key_chat_inAudioSeekbarSelected), this.cell.linkLine.getColor()));
            } else {
                Theme.chat_audioTitlePaint.setColor(this.cell.getThemedColor(Theme.key_chat_inAudioTitleText));
                Theme.chat_audioPerformerPaint.setColor(this.cell.getThemedColor(this.cell.isDrawSelectionBackground() ? Theme.key_chat_inAudioPerformerSelectedText : Theme.key_chat_inAudioPerformerText));
                Theme.chat_audioTimePaint.setColor(this.cell.getThemedColor(this.cell.isDrawSelectionBackground() ? Theme.key_chat_inAudioDurationSelectedText : Theme.key_chat_inAudioDurationText));
                this.cell.radialProgress.setProgressColor(this.cell.getThemedColor(this.cell.isDrawSelectionBackground() || this.cell.buttonPressed != 0 ? Theme.key_chat_inAudioSelectedProgress : Theme.key_chat_inAudioProgress));
            }
        }
        // Horizontal shift added to every x below while the background bounds animate; it is 0
        // otherwise, so a static cell draws at its plain layout positions.
        float deltaLeft = this.cell.transitionParams.animateBackgroundBoundsInner ? this.cell.transitionParams.deltaLeft : 0;
        
        this.cell.radialProgress.setBackgroundDrawable((this.cell.isDrawSelectionBackground() ? this.cell.currentBackgroundSelectedDrawable : this.cell.currentBackgroundDrawable));
        // Reset every frame because the spoiler step below multiplies into it; without the reset
        // the scale would compound frame after frame.
        this.cell.radialProgress.iconScale = 1f;
        // Applies only to sensitive media with spoilers while drawPhotoImage is set. Once
        // revealed, the icon is scaled only mid-animation (progress strictly between 0 and 1, e.g.
        // 0.4 gives iconScale 0.4). While hidden it is always scaled, so a progress of 0 shrinks
        // the icon to nothing.
        if (this.cell.drawPhotoImage && this.cell.currentMessageObject != null && this.cell.currentMessageObject.hasMediaSpoilers() && this.cell.currentMessageObject.isSensitive()) {
            if (this.cell.currentMessageObject.isMediaSpoilersRevealed) {
                if (this.cell.mediaSpoilerRevealProgress != 0f && this.cell.mediaSpoilerRevealProgress < 1f) {
                    this.cell.radialProgress.iconScale *= this.cell.mediaSpoilerRevealProgress;
                }
            } else {
                this.cell.radialProgress.iconScale *= this.cell.mediaSpoilerRevealProgress;
            }
        }
        this.cell.radialProgress.draw(canvas);
        canvas.save();
        // Title row: 13dp below namesOffset plus the media offset, starting at timeAudioX plus
        // deltaLeft and songX.
        canvas.translate(this.cell.timeAudioX + deltaLeft + songX, AndroidUtilities.dp(13) + this.cell.namesOffset + this.cell.getMediaOffsetY());
        songLayout.draw(canvas);
        canvas.restore();
        // fade between the performer line and the seek bar while the message is playing
        if (MediaController.getInstance().isPlayingMessage(this.cell.currentMessageObject)) {
            // Moves 0.16 per frame, so from 0 it reaches 1 on the seventh frame (six steps give
            // 0.96, the seventh clamps to 1). invalidate() asks for another frame only while the
            // target is not yet reached.
            if (toSeekBarProgress != 1f) {
                if ((toSeekBarProgress += 0.16f) > 1f) {
                    toSeekBarProgress = 1f;
                }
                this.cell.invalidate();
            }
        } else {
            // Same stepping in reverse once playback stops, clamped at 0.
            if (toSeekBarProgress != 0f) {
                if ((toSeekBarProgress -= 0.16f) < 0f) {
                    toSeekBarProgress = 0f;
                }
                this.cell.invalidate();
            }
        }
        // The seek bar is drawn whenever the progress is above 0; while it is strictly between 0
        // and 1 both this and the performer line below are drawn, giving the cross-fade.
        if (toSeekBarProgress > 0f) {
            float seekX = this.cell.seekBarX + deltaLeft;
            float seekY = this.cell.seekBarY;
            // The seek bar follows the vertical background animation as well, not only the
            // horizontal one.
            if (this.cell.transitionParams.animateBackgroundBoundsInner) {
                seekY += this.cell.transitionParams.deltaTop;
            }
            if (toSeekBarProgress != 1f) {
                // Mid-fade the seek bar goes into an offscreen layer with alpha 255 × progress
                // (0.5 gives 127), covering the bar width plus 24dp and 24dp of height; at exactly
                // 1 a plain save skips the layer.
                canvas.saveLayerAlpha(seekX, seekY, seekX + this.cell.seekBar.getWidth() + AndroidUtilities.dp(24), seekY + AndroidUtilities.dp(24), (int) (255 * toSeekBarProgress), Canvas.ALL_SAVE_FLAG);
            } else {
                canvas.save();
            }
            canvas.translate(this.cell.seekBarX + deltaLeft, seekY);
            this.cell.seekBar.draw(canvas);
            canvas.restore();
        }
        // The performer line fades the opposite way, with alpha 255 × (1 − progress), and
        // disappears completely once the progress reaches 1.
        if (toSeekBarProgress < 1f) {
            float seekX = this.cell.timeAudioX + deltaLeft + performerX;
            // Performer row sits 35dp below namesOffset plus media offset, between the title at
            // 13dp and the duration at 57dp.
            float seekY = this.cell.namesOffset + this.cell.getMediaOffsetY() + AndroidUtilities.dp(35);
            if (toSeekBarProgress != 0) {
                canvas.saveLayerAlpha(seekX, seekY, seekX + performerLayout.getWidth(), seekY + performerLayout.getHeight(), (int) (255 * (1f - toSeekBarProgress)), Canvas.ALL_SAVE_FLAG);
            } else {
                canvas.save();
            }
            // While fading, the line is also scaled by a factor computed from the progress,
            // pivoting on its left edge at half its height.
            if (toSeekBarProgress != 0) {
                float s = androidx.recyclerview.widget.TurboF.a(1f, toSeekBarProgress, .3f, .7f);
                canvas.scale(s, s, seekX, seekY + performerLayout.getHeight() / 2f);
            }
            canvas.translate(seekX, seekY);
            performerLayout.draw(canvas);
            canvas.restore();
        }

        // Duration row at 57dp; durationLayout is drawn here without the null check that
        // drawVoiceDuration makes.
        canvas.save();
        canvas.translate(deltaLeft + this.cell.timeAudioX, this.cell.namesOffset + this.cell.getMediaOffsetY() + AndroidUtilities.dp(57));
        this.cell.durationLayout.draw(canvas);
        canvas.restore();

        // Outgoing menus use the cell's themed drawable by name, and incoming ones use the Theme
        // statics, chosen by selection state.
        if (this.cell.shouldDrawMenuDrawable()) {
            Drawable menuDrawable;
            if (this.cell.currentMessageObject.isOutOwner()) {
                menuDrawable = this.cell.getThemedDrawable(this.cell.isDrawSelectionBackground() ? "drawableMsgOutMenuSelected" : "drawableMsgOutMenu");
            } else {
                if (this.cell.isDrawSelectionBackground()) {
                    menuDrawable = Theme.chat_msgInMenuSelectedDrawable;
                } else {
                    menuDrawable = Theme.chat_msgInMenuDrawable;
                }
            }
            // The assignments also store the menu position in otherX and otherY on the cell.
            // Example at density 2, x = 100, backgroundWidth = 600, type 0, no link preview:
            // otherX = 100 + 600 − 116 = 584.
            BaseCell.setDrawableBounds(menuDrawable, this.cell.otherX = (int) x + this.cell.backgroundWidth - AndroidUtilities.dp(this.cell.currentMessageObject.type == 0 ? 58 : 48) - (this.cell.hasLinkPreview ? AndroidUtilities.dp(18) : 0),
                    this.cell.otherY = (int) y - AndroidUtilities.dp(2));
            // Alpha follows animateChangeProgress only while the change animation runs and the
            // menu is animating in. It is put back to 255 after drawing because the incoming
            // drawables are shared Theme statics that other cells draw too.
            if (this.cell.transitionParams.animateChangeProgress != 1f && cell.transitionParams.animateShouldDrawMenuDrawable) {
                menuDrawable.setAlpha((int) (255 * cell.transitionParams.animateChangeProgress));
            }
            menuDrawable.draw(canvas);
            if (this.cell.transitionParams.animateChangeProgress != 1f && cell.transitionParams.animateShouldDrawMenuDrawable) {
                menuDrawable.setAlpha(255);
            }
        }
    }

    /**
     * Last computed top-left of the transcribe button, recomputed on every drawTranscribeButton
     * call.
     */
    float transcribeX;
    float transcribeY;
    /**
     * Cross-fade state from 0 (performer line shown) to 1 (seek bar shown), advanced one step per
     * drawMusic frame.
     */
    float toSeekBarProgress;

    /**
     * Creates the cell's TranscribeButton on first use, then positions, sizes, colors and draws
     * it. alpha scales the drawing, a shifts the button outside the bubble in 28dp and 40dp steps,
     * and px is passed to LayoutMath.startX.
     */
    public void drawTranscribeButton(Canvas canvas, float alpha, float a, int px) {
        canvas.save();
        // Bubble width, plus 6dp when pinned at the bottom, minus 128dp (138dp with a link
        // preview); passed to LayoutMath.startX as its bound.
        int minx = this.cell.getCurrentBackgroundRight() - this.cell.getCurrentBackgroundLeft() + AndroidUtilities.dp(this.cell.pinnedBottom ? 6 : 0) - AndroidUtilities.dp(128 + (this.cell.hasLinkPreview ? 10 : 0));
        // Built only once per cell. Its initial open, loading and lock states come from the
        // message, with false passed so they start without animating.
        if (this.cell.transcribeButton == null) {
            this.cell.transcribeButton = new TranscribeButton(this.cell, this.cell.seekBarWaveform) {
                @Override
                public void drawGradientBackground(Canvas canvas, Rect rect, float alpha) {
                    // Uses the action background paint for messages drawn without a bubble and the
                    // time background paint otherwise. Its alpha is scaled by the button's alpha
                    // and restored afterwards because these themed paints are shared.
                    Paint bgPaint = getCell(ChatMessageAudio.this).currentMessageObject.shouldDrawWithoutBackground() ? getCell(ChatMessageAudio.this).getThemedPaint("paintChatActionBackground") : getCell(ChatMessageAudio.this).getThemedPaint("paintChatTimeBackground");
                    int prevAlpha = bgPaint.getAlpha();
                    bgPaint.setAlpha((int) (prevAlpha * alpha));
                    getCell(ChatMessageAudio.this).applyServiceShaderMatrix();
                    canvas.drawRect(rect, bgPaint);
                    // Identity comparison with the themed paint detects the action-background
                    // case; only then, and only with a gradient service background, an extra
                    // darkening rect is drawn, with its alpha likewise scaled and restored.
                    if (bgPaint == getCell(ChatMessageAudio.this).getThemedPaint("paintChatActionBackground") && getCell(ChatMessageAudio.this).hasGradientService()) {
                        int oldAlpha = Theme.chat_actionBackgroundGradientDarkenPaint.getAlpha();
                        Theme.chat_actionBackgroundGradientDarkenPaint.setAlpha((int) (oldAlpha * alpha));
                        canvas.drawRect(rect, Theme.chat_actionBackgroundGradientDarkenPaint);
                        Theme.chat_actionBackgroundGradientDarkenPaint.setAlpha(oldAlpha);
                    }
                    bgPaint.setAlpha(prevAlpha);
                }

                @Override
                public void onOpen() {
                    // Records on the cell that the transcription has been opened.
                    getCell(ChatMessageAudio.this).wasTranscriptionOpen = true;
                }
            };
            // Starts open only when the message owner exists, transcription is marked open and
            // final, and isVideoTranscriptionOpen agrees.
            this.cell.transcribeButton.setOpen(
                    this.cell.currentMessageObject.messageOwner != null && this.cell.currentMessageObject.messageOwner.voiceTranscriptionOpen &&
                            this.cell.currentMessageObject.messageOwner.voiceTranscriptionFinal &&
                            TranscribeButton.isVideoTranscriptionOpen(this.cell.currentMessageObject),
                    false
            );
            this.cell.transcribeButton.setLoading(TranscribeButton.isTranscribing(this.cell.currentMessageObject), false);
            this.cell.transcribeButton.setLock(TranscribeButton.showTranscribeLock(this.cell.currentMessageObject), false);
        }
        // With a side button the position blends with factor 1 − getVideoTranscriptionProgress():
        // at progress 0 the button sits at sideStartX and 40dp above sideStartY, and at progress 1
        // at the startX result and 3dp below seekBarY.
        if (this.cell.drawSideButton != 0) {
            transcribeX = AndroidUtilities.lerp(LayoutMath.startX(21, px, minx), this.cell.sideStartX, 1f - this.cell.getVideoTranscriptionProgress());
            transcribeY = AndroidUtilities.lerp(this.cell.seekBarY + AndroidUtilities.dp(3), this.cell.sideStartY - AndroidUtilities.dp(40), 1f - this.cell.getVideoTranscriptionProgress());
        } else {
            // Without a side button the progress-0 x lies outside the bubble. Outgoing: left edge
            // − 40dp + 28dp × a. Compact: the smaller of photo right + 8dp and compact right −
            // 32dp. Incoming: right edge + 8dp − 40dp × a.
            transcribeX = AndroidUtilities.lerp(LayoutMath.startX(21, px, minx), this.cell.currentMessageObject != null && cell.currentMessageObject.isOutOwner() ? this.cell.getCurrentBackgroundLeft() - AndroidUtilities.dp(8 + 32) + AndroidUtilities.dp(28) * a : (this.cell.isCompactLayout() ? Math.min(this.cell.getPhotoImage().getImageX2() + AndroidUtilities.dp(8), this.cell.getCompactRight() - AndroidUtilities.dp(32)) : this.cell.getCurrentBackgroundRight() + AndroidUtilities.dp(8) - AndroidUtilities.dp(32 + 8) * a), 1f - this.cell.getVideoTranscriptionProgress());
            // Measured up from the cell bottom: layoutHeight plus the animated bottom delta, minus
            // 28dp (26dp when pinned at the bottom), then raised by the current height of
            // in-bubble reactions.
            float y = this.cell.layoutHeight + this.cell.transitionParams.deltaBottom - AndroidUtilities.dp(28 - (this.cell.drawPinnedBottom ? 2 : 0));
            if (!this.cell.reactionsLayoutInBubble.isEmpty) {
                y -= this.cell.reactionsLayoutInBubble.getCurrentTotalHeight(this.cell.transitionParams.animateChangeProgress);
            }
            // Two blends in a row: first between the bottom-based y and a row 44dp below
            // namesOffset, then between that (less 12dp, and less 28dp × a for incoming) and 3dp
            // below seekBarY.
            transcribeY = AndroidUtilities.lerp(y, this.cell.namesOffset + AndroidUtilities.dp(44) - AndroidUtilities.dp(1.7f) + this.cell.getMediaOffsetY(), this.cell.getVideoTranscriptionProgress()) + AndroidUtilities.dp(1.7f);
            transcribeY = AndroidUtilities.lerp(this.cell.seekBarY + AndroidUtilities.dp(3), transcribeY - AndroidUtilities.dp(12) - (this.cell.currentMessageObject.isOutOwner() ? 0 : AndroidUtilities.dp(28) * a), 1f - this.cell.getVideoTranscriptionProgress());
        }
        // Width goes from 30dp to 32dp, height from 24dp to 32dp and the last value from 8dp to
        // 16dp as getVideoTranscriptionProgress() falls from 1 to 0.
        this.cell.transcribeButton.setBounds(
            (int) transcribeX, (int) transcribeY,
            AndroidUtilities.lerp(AndroidUtilities.dp(30), AndroidUtilities.dp(32), 1f - this.cell.getVideoTranscriptionProgress()),
            AndroidUtilities.lerp(AndroidUtilities.dp(24), AndroidUtilities.dp(32), 1f - this.cell.getVideoTranscriptionProgress()),
            AndroidUtilities.lerp(AndroidUtilities.dp(8), AndroidUtilities.dp(16), 1f - this.cell.getVideoTranscriptionProgress())
        );
        // Blends the side-button or service text color toward the reaction button background by
        // the progress. When documentAttachType is 3 the blend is forced fully to the reaction
        // color and the last argument to 0.
        this.cell.transcribeButton.setColor(
            ColorUtils.blendARGB(
                    this.cell.getThemedColor(this.cell.isCompactLayout() ? Theme.key_chat_compact_sideButtonIcon : Theme.key_chat_serviceText),
                    this.cell.getThemedColor(this.cell.currentMessageObject.isOutOwner() ? Theme.key_chat_outReactionButtonBackground : Theme.key_chat_inReactionButtonBackground),
                    this.cell.documentAttachType == 3 ? 1f : this.cell.getVideoTranscriptionProgress()
            ),
            this.cell.getThemedColor(Theme.key_windowBackgroundWhiteGrayText), this.cell.currentMessageObject.isOut(),
            this.cell.documentAttachType == 3 ? 0 : 1f - this.cell.getVideoTranscriptionProgress()
        );
        this.cell.transcribeButton.draw(canvas, alpha);
        canvas.restore();
    }

    /**
     * Draws 44dp below namesOffset plus the media offset, shifted by y. When buttonState is 4 and
     * a loading layout exists it replaces the duration. Exceptions are logged so a failed text
     * draw does not abort the rest of the cell's drawing.
     */
    public void drawVoiceDuration(Canvas canvas, int x, float y) {
        try {
            if (this.cell.durationLayout != null) {
                canvas.save();
                canvas.translate(x, AndroidUtilities.dp(44) + this.cell.namesOffset + this.cell.getMediaOffsetY() + y);
                if (this.cell.buttonState == 4 && this.cell.loadingProgressLayout != null) {
                    this.cell.loadingProgressLayout.draw(canvas);
                } else {
                    this.cell.durationLayout.draw(canvas);
                }
                canvas.restore();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        // Non-text messages whose content is still unread get a 3dp dot in the seek bar fill
        // color, 6dp right of the duration text (timeWidthAudio) and 51dp below namesOffset.
        if (this.cell.currentMessageObject.type != MessageObject.TYPE_TEXT && this.cell.currentMessageObject.isContentUnread()) {
            Theme.chat_docBackPaint.setColor(this.cell.getThemedColor(this.cell.currentMessageObject.isOutOwner() ? Theme.key_chat_outVoiceSeekbarFill : Theme.key_chat_inVoiceSeekbarFill));
            canvas.drawCircle(x + this.cell.timeWidthAudio + AndroidUtilities.dp(6), this.cell.namesOffset + AndroidUtilities.dp(51) + this.cell.getMediaOffsetY(), AndroidUtilities.dp(3), Theme.chat_docBackPaint);
        }
    }

    /**
     * Must run after setMusicContent, since outgoing positions are measured from backgroundWidth.
     */
    public void layoutMusic() {
        // Outgoing positions count from the bubble's left edge (layoutWidth − backgroundWidth) and
        // move 50dp left when the own avatar is shown. Example at density 2, layoutWidth 1080,
        // backgroundWidth 540, no avatar: seekBarX 652, buttonX 568, timeAudioX 674.
        if (this.cell.currentMessageObject.isOutOwner()) {
            if (this.cell.myAvatarVisible) {
                this.cell.seekBarX = (this.cell.layoutWidth - this.cell.backgroundWidth) + AndroidUtilities.dp(56) - AndroidUtilities.dp(50);
                this.cell.buttonX = (this.cell.layoutWidth - this.cell.backgroundWidth) + AndroidUtilities.dp(14) - AndroidUtilities.dp(50);
                this.cell.timeAudioX = (this.cell.layoutWidth - this.cell.backgroundWidth) + AndroidUtilities.dp(67) - AndroidUtilities.dp(50);
            } else {
                this.cell.seekBarX = (this.cell.layoutWidth - this.cell.backgroundWidth) + AndroidUtilities.dp(56);
                this.cell.buttonX = (this.cell.layoutWidth - this.cell.backgroundWidth) + AndroidUtilities.dp(14);
                this.cell.timeAudioX = (this.cell.layoutWidth - this.cell.backgroundWidth) + AndroidUtilities.dp(67);
            }
        } else {
            // Incoming positions are fixed insets from the cell's left edge, moved 71dp for the
            // side-menu margin or else 48dp when an avatar is shown; the two shifts never add up.
            this.cell.seekBarX = AndroidUtilities.dp(65);
            this.cell.buttonX = AndroidUtilities.dp(23);
            this.cell.timeAudioX = AndroidUtilities.dp(76);
            if (this.cell.isSideMenuLeftMargin()) {
                this.cell.seekBarX += AndroidUtilities.dp(71);
                this.cell.buttonX += AndroidUtilities.dp(71);
                this.cell.timeAudioX += AndroidUtilities.dp(71);
            } else if ((this.cell.contactAvatarVisible || this.cell.needDrawAvatar())) {
                this.cell.seekBarX += AndroidUtilities.dp(48);
                this.cell.buttonX += AndroidUtilities.dp(48);
                this.cell.timeAudioX += AndroidUtilities.dp(48);
            }
        }
        // A link preview indents all three positions a further 10dp, on either side.
        if (this.cell.hasLinkPreview) {
            this.cell.seekBarX += AndroidUtilities.dp(10);
            this.cell.buttonX += AndroidUtilities.dp(10);
            this.cell.timeAudioX += AndroidUtilities.dp(10);
        }
        // Called once seekBarX is final, since the waveform width depends on the horizontal layout
        // above.
        this.cell.updateSeekBarWaveformWidth(null);
        // A caption placed above the media pushes both rows down by its text height; the seek bar
        // row sits 16dp below the 44dp-square button's top.
        this.cell.seekBarY = this.cell.namesOffset + AndroidUtilities.dp(29) + this.cell.mediaOffsetY + (this.cell.captionAbove && this.cell.captionLayout != null ? this.cell.captionLayout.textHeight(this.cell.transitionParams) : 0 );
        this.cell.buttonY = this.cell.namesOffset + AndroidUtilities.dp(13) + this.cell.mediaOffsetY + (this.cell.captionAbove && this.cell.captionLayout != null ? this.cell.captionLayout.textHeight(this.cell.transitionParams) : 0 );
        this.cell.radialProgress.setProgressRect(this.cell.buttonX, this.cell.buttonY, this.cell.buttonX + AndroidUtilities.dp(44), this.cell.buttonY + AndroidUtilities.dp(44));
        // Refreshes the playback progress now that the seek bar and button have their new
        // positions.
        this.cell.updatePlayingMessageProgress();
    }

    public void setMusicContent(final MessageObject messageObject, boolean isChatPreviewLayout) {
        // The forwarded name needs a fwd_from header and is never shown in the replies chat.
        this.cell.drawForwardedName = !this.cell.isRepliesChat && messageObject.messageOwner.fwd_from != null;
        this.cell.drawName = this.cell.isSavedChat && !messageObject.isOutOwner() && (messageObject.getSavedDialogId() < 0 || messageObject.getSavedDialogId() == 2666000);
        if (!this.cell.drawName) {
            // Fallback name rule: supergroup messages from a group, or imported forwards without a
            // source id. It applies only when the cell is not in a grouped position or is in its
            // top row.
            this.cell.drawName = ((messageObject.isFromGroup() && messageObject.isSupergroup()) || messageObject.isImportedForward() && messageObject.messageOwner.fwd_from.from_id == null) && (this.cell.currentPosition == null || (this.cell.currentPosition.flags & MessageObject.POSITION_FLAG_TOP) != 0);
        }
        // calcSize is the parent width on phones or the smaller tablet side, minus 50dp plus 71dp
        // for the side menu or 52dp for the chat preview. The bubble is capped at 270dp except in
        // a grouped position, where it takes all of calcSize. Example at density 2: 1080 − 100 =
        // 980, so backgroundWidth is 540.
        int calcSize;
        if (!AndroidUtilities.isTablet()) {
            calcSize = this.cell.getParentWidth();
            calcSize -= AndroidUtilities.dp(50 + (this.cell.isSideMenued ? 71 : isChatPreviewLayout ? 52 : 0));
            this.cell.backgroundWidth = Math.min(AndroidUtilities.dp(270), calcSize);
            if (this.cell.currentPosition != null) {
                this.cell.backgroundWidth = calcSize;
            }
        } else {
            calcSize = AndroidUtilities.getMinTabletSide();
            calcSize -= AndroidUtilities.dp(50 + (this.cell.isSideMenued ? 71 : isChatPreviewLayout ? 52 : 0));
            this.cell.backgroundWidth = Math.min(AndroidUtilities.dp(270), calcSize);
            if (this.cell.currentPosition != null) {
                this.cell.backgroundWidth = calcSize;
            }
        }
        // The returned width of the document text decides below whether the time needs its own
        // row; namesOffset is read only after setMessageObjectInternal.
        int maxWidth = this.cell.createDocumentLayout(calcSize, messageObject);
        this.cell.setMessageObjectInternal(messageObject);

        // Base height is 96dp without a caption and 82dp with one.
        this.cell.totalHeight = AndroidUtilities.dp(messageObject.caption == null ? 96 : 82) + this.cell.namesOffset;
        // Adds 14dp when the text plus its 76dp left inset would reach the time. Example at
        // density 2: backgroundWidth 540, timeWidth 80 gives a limit of 436; maxWidth 300 gives
        // 452, so 28px are added.
        if (maxWidth + AndroidUtilities.dp(76) >= this.cell.backgroundWidth - this.cell.timeWidth - AndroidUtilities.dp(12)) {
            this.cell.totalHeight += AndroidUtilities.dp(14);
        }

        // Inside an album of two or more messages, a cell not in the top row loses 6dp and moves
        // its media up 6dp, and a cell not in the bottom row loses another 6dp.
        if (this.cell.currentPosition != null && this.cell.currentMessagesGroup != null && this.cell.currentMessagesGroup.messages.size() > 1) {
            if ((this.cell.currentPosition.flags & MessageObject.POSITION_FLAG_TOP) == 0) {
                this.cell.totalHeight -= AndroidUtilities.dp(6);
                this.cell.mediaOffsetY -= AndroidUtilities.dp(6);
            }
            if ((this.cell.currentPosition.flags & MessageObject.POSITION_FLAG_BOTTOM) == 0) {
                this.cell.totalHeight -= AndroidUtilities.dp(6);
            }
        }

        // Applied after totalHeight has been computed, so it shifts later drawing but not this
        // height.
        if (this.cell.drawPinnedTop) {
            this.cell.namesOffset -= AndroidUtilities.dp(1);
        }

        // Reactions are measured against calcSize − 24dp. A non-empty block adds 12dp of padding,
        // can widen the bubble to its own width, and gets another 12dp row when the time does not
        // fit after the last reaction line.
        if (!this.cell.reactionsLayoutInBubble.isSmall) {
            this.cell.reactionsLayoutInBubble.measure(calcSize - AndroidUtilities.dp(24), 3);
            if (!this.cell.reactionsLayoutInBubble.isEmpty) {
                this.cell.reactionsLayoutInBubble.totalHeight = this.cell.reactionsLayoutInBubble.height + AndroidUtilities.dp(12);
                this.cell.measureTime(messageObject);
                if (this.cell.reactionsLayoutInBubble.width > this.cell.backgroundWidth) {
                    this.cell.backgroundWidth = this.cell.reactionsLayoutInBubble.width;
                }
                if (this.cell.timeWidth + this.cell.reactionsLayoutInBubble.lastLineX + AndroidUtilities.dp(24) > this.cell.backgroundWidth) {
                    this.cell.reactionsLayoutInBubble.totalHeight += AndroidUtilities.dp(12);
                    this.cell.reactionsLayoutInBubble.positionOffsetY -= AndroidUtilities.dp(12);
                }
                // With a caption the reactions are pushed 14dp further down, unless the message is
                // restricted.
                if (!messageObject.isRestrictedMessage && messageObject.caption != null) {
                    this.cell.reactionsLayoutInBubble.positionOffsetY += AndroidUtilities.dp(14);
                }
                this.cell.totalHeight += this.cell.reactionsLayoutInBubble.totalHeight;
            }
        }
    }

    /**
     * Voice variant of the sizing: the bubble is always capped at 270dp, and the same capped value
     * is reused as maxWidth for the reactions.
     */
    public void setVoiceContent(MessageObject messageObject, boolean chatPreviewLayout) {
        this.cell.drawForwardedName = !this.cell.isRepliesChat;
        // Shows the name if any rule holds: the saved-chat rule, a supergroup message from a
        // group, an imported forward without a source id, or an incoming message in a forum or
        // monoforum all-chats view with the side menu. There is no top-of-group check here.
        this.cell.drawName = this.cell.isSavedChat && !messageObject.isOutOwner() && (messageObject.getSavedDialogId() < 0 || messageObject.getSavedDialogId() == 2666000) || (messageObject.isFromGroup() && messageObject.isSupergroup()) || messageObject.isImportedForward() && messageObject.messageOwner.fwd_from.from_id == null || this.cell.isSideMenuEnabled && !messageObject.isOutOwner() && (this.cell.isForum || (this.cell.isMonoForum && this.cell.isAllChats));

        int maxWidth;
        if (!AndroidUtilities.isTablet()) {
            maxWidth = this.cell.getParentWidth();
            maxWidth -= AndroidUtilities.dp(50 + (this.cell.isSideMenued ? 71 : chatPreviewLayout ? 52 : 0));
            this.cell.backgroundWidth = maxWidth = Math.min(maxWidth, AndroidUtilities.dp(270));
        } else {
            maxWidth = AndroidUtilities.getMinTabletSide();
            maxWidth -= AndroidUtilities.dp(50 + (this.cell.isSideMenued ? 71 : chatPreviewLayout ? 52 : 0));
            this.cell.backgroundWidth = maxWidth = Math.min(maxWidth, AndroidUtilities.dp(270));
        }

        // The returned width is ignored here; the voice bubble height does not depend on text
        // width.
        this.cell.createDocumentLayout(this.cell.backgroundWidth, messageObject);
        this.cell.setMessageObjectInternal(messageObject);


        // Base height is 84dp without a caption and 70dp with one, plus namesOffset after
        // setMessageObjectInternal.
        this.cell.totalHeight = AndroidUtilities.dp(messageObject.caption == null ? 84 : 70) + this.cell.namesOffset;

        if (this.cell.drawPinnedTop) {
            this.cell.namesOffset -= AndroidUtilities.dp(1);
        }

        if (!this.cell.reactionsLayoutInBubble.isSmall) {
            // Outgoing messages leave 32dp instead of 24dp of margin for the reaction row.
            this.cell.reactionsLayoutInBubble.measure(maxWidth - AndroidUtilities.dp(messageObject.isOutOwner() ? 32 : 24), 3);
            if (!this.cell.reactionsLayoutInBubble.isEmpty) {
                this.cell.reactionsLayoutInBubble.totalHeight = this.cell.reactionsLayoutInBubble.height;
                // Padding under the reactions is 12dp with no caption and 8dp with one.
                if (TextUtils.isEmpty(messageObject.caption)) {
                    this.cell.reactionsLayoutInBubble.totalHeight += AndroidUtilities.dp(12);
                } else {
                    this.cell.reactionsLayoutInBubble.totalHeight += AndroidUtilities.dp(8);
                }
                if (this.cell.reactionsLayoutInBubble.width > this.cell.backgroundWidth) {
                    this.cell.backgroundWidth = this.cell.reactionsLayoutInBubble.width;
                }

                // Room the time needs after the last reaction line: timeWidth + 6dp, 3dp less for
                // a quick reply that did not fail to send, 20.5dp more for other outgoing
                // messages, plus getExtraTimeX(). Example at density 2, timeWidth 80, outgoing, no
                // extra: 92 + 41 = 133px.
                int additionalTimeX = AndroidUtilities.dp(6) + this.cell.timeWidth;
                if (messageObject.isQuickReply() && !messageObject.isSendError()) {
                    additionalTimeX -= AndroidUtilities.dp(3);
                } else if (messageObject.isOutOwner()) {
                    additionalTimeX += AndroidUtilities.dp(20.5f);
                }
                additionalTimeX += this.cell.getExtraTimeX();
                // When the time does not fit (and is not drawn compactly in the name), the
                // reactions grow by a 12dp row and move 12dp up so the time sits below them.
                if (!this.cell.isCompactTimeInName() && additionalTimeX + cell.reactionsLayoutInBubble.lastLineX >= this.cell.backgroundWidth) {
                    this.cell.reactionsLayoutInBubble.totalHeight += AndroidUtilities.dp(12);
                    this.cell.reactionsLayoutInBubble.positionOffsetY -= AndroidUtilities.dp(12);
                }
                this.cell.totalHeight += this.cell.reactionsLayoutInBubble.totalHeight;
            }
        }
    }
}
