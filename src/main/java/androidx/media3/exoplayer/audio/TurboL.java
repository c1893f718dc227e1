/*
 * Defers a call that takes one boolean, for about twenty unrelated targets, by storing an id, a
 * target object and the flag, then switching on the id in run. Some branches forward the target
 * and flag to a static method. Others act directly: toggling view visibility, adding or deleting a
 * translation language, reloading a bot web view, resetting torch state or moving between setup
 * screens. The target must be of the type the id expects, or the cast throws ClassCastException.
 * Every id outside 0 to 19 reaches the default branch.
 */
package androidx.media3.exoplayer.audio;

import android.media.AudioManager;
import android.view.View;

import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.source.preload.PreCacheHelper;

import translation.LanguageEntry;
import translation.TranslationSettings;

import widget.StateToggle;

import org.telegram.messenger.camera.CameraController;
import org.telegram.messenger.AccountController;
import org.telegram.messenger.AccountTasks;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.messenger.voip.VoipAudioManager;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.Stories.recorder.PreviewOverlay;
import org.telegram.ui.Stories.recorder.HintPanel;
import org.telegram.ui.Stories.recorder.BadgeHolder;
import org.telegram.ui.Stories.recorder.FadeView;
import org.telegram.ui.Stories.recorder.RecorderView;
import org.telegram.ui.bots.WebProgressView;
import org.telegram.ui.bots.BotWebViewSheet;
import org.telegram.ui.web.TurboV;
import org.telegram.ui.web.BotWebViewContainer;

import setup.SetupStepFragment;

import stream.CameraSession;

public final class TurboL implements Runnable {
    public final int a;
    /**
     * Target of the deferred call; the type it must have depends on a.
     */
    public final Object c;
    /**
     * Flag that the chosen branch forwards or tests.
     */
    public final boolean b;

    @Override // java.lang.Runnable
    public final void run() {
        int id = this.a;
        boolean flag = this.b;
        switch (id) {
            case 0:
                AudioRendererEventListener.EventDispatcher.a((AudioRendererEventListener.EventDispatcher) this.c, flag);
                return;
            case 1:
                DownloadHelper.d((DownloadHelper) this.c, flag);
                return;
            case 2:
                PreCacheHelper.c((PreCacheHelper) this.c, flag);
                return;
            case 3:
                LanguageEntry entry = (LanguageEntry) this.c;
                TranslationSettings settings = entry.settings;
                // True adds a translation entry; false deletes this entry's language by its code.
                if (flag) {
                    settings.addTranslation();
                    return;
                } else {
                    settings.deleteLang(entry.language.code);
                    return;
                }
            case 4:
                ((StateToggle) this.c).setState(flag, false);
                return;
            case 5:
                CameraController.g((CameraController) this.c, flag);
                return;
            case 6:
                VideoCapturerDevice.a((VideoCapturerDevice) this.c, flag);
                return;
            case 7:
                VoIPService.u0((VoIPService) this.c, flag);
                return;
            case 8:
                VoipAudioManager.e((AudioManager) this.c, flag);
                return;
            case 9:
                ConnectionsManager.c((ConnectionsManager) this.c, flag);
                return;
            case 10:
                ActionBarMenuItem.h((ActionBarMenuItem) this.c, flag);
                return;
            case 11:
                HintPanel hintPanel = (HintPanel) this.c;
                // False hides the hint view with GONE (8). True changes nothing visible, because
                // getClass only dereferences the panel.
                if (!flag) {
                    hintPanel.hintView.setVisibility(8);
                    return;
                } else {
                    hintPanel.getClass();
                    return;
                }
            // Shows the badge with VISIBLE (0) when the flag is true and hides it with GONE (8)
            // otherwise, since true != flag is simply !flag.
            case 12:
                ((BadgeHolder) this.c).badge.setVisibility(true != flag ? 8 : 0);
                return;
            // Cases 13 to 15 follow the hint panel pattern: false sets the named view to GONE, and
            // true changes nothing visible.
            case 13:
                PreviewOverlay previewOverlay = (PreviewOverlay) this.c;
                if (!flag) {
                    previewOverlay.overlayView.setVisibility(8);
                    return;
                } else {
                    previewOverlay.getClass();
                    return;
                }
            case 14:
                FadeView fadeView = (FadeView) this.c;
                if (!flag) {
                    fadeView.setVisibility(8);
                    return;
                } else {
                    fadeView.getClass();
                    return;
                }
            case 15:
                RecorderView recorderView = (RecorderView) this.c;
                if (!flag) {
                    recorderView.controls.hintView.setVisibility(8);
                    return;
                } else {
                    recorderView.getClass();
                    return;
                }
            // For a plain view, true gives VISIBLE (0) and false gives GONE (8).
            case 16:
                ((View) this.c).setVisibility(true == flag ? 0 : 8);
                return;
            case 17:
                BotWebViewSheet sheet = (BotWebViewSheet) this.c;
                WebProgressView progressView = sheet.progressView;
                BotWebViewContainer container = sheet.container;
                // The web view can be absent, so the fade to transparent runs only when one
                // exists. Any running animation is cancelled first so that the fade replaces it.
                if (container.getWebView() != null) {
                    container.getWebView().animate().cancel();
                    container.getWebView().animate().alpha(0.0f).start();
                }
                // The progress view is reset to zero and made fully opaque and visible before
                // loading.
                progressView.setLoadProgress(0.0f);
                progressView.setAlpha(1.0f);
                progressView.setVisibility(0);
                // True clears the bot user and skips loadBot. False looks the user up by botId for
                // the sheet's account and then loads the bot.
                container.setBotUser(flag ? null : AccountController.getInstance(sheet.currentAccount).getUser(Long.valueOf(sheet.botId)));
                if (!flag) {
                    container.loadBot(sheet.currentAccount, sheet.botId);
                }
                // In both cases a follow-up task for the container is posted to the task queue of
                // the container's account, after the state above has been set.
                AccountTasks.getInstance(container.currentAccount).post(new TurboV(container, 1));
                return;
            case 18:
                CameraSession cameraSession = (CameraSession) this.c;
                // Records the request and resets the retry and failure counters to zero, so counts
                // from an earlier request do not carry into updateTorch.
                cameraSession.torchRequested = flag;
                cameraSession.torchAvailable = cameraSession.isTorchAvailable();
                cameraSession.torchRetries = 0;
                cameraSession.torchFailures = 0;
                // The log line records the request, availability and camera identity before
                // updateTorch acts on the new state.
                cameraSession.logger.log("torch requested: enabled=" + flag + ", available=" + cameraSession.isTorchAvailable() + ", cameraId=" + cameraSession.cameraId + ", facing=" + cameraSession.facing);
                cameraSession.updateTorch();
                return;
            case 19:
                SetupStepFragment fragment = (SetupStepFragment) this.c;
                // True presents a new setup step fragment built with 0, false and this fragment's
                // delegate. False closes this fragment.
                if (flag) {
                    fragment.presentFragment(new SetupStepFragment(0, false, fragment.delegate), true);
                    return;
                } else {
                    fragment.finishFragment();
                    return;
                }
            default:
                // Every other id, including a negative one, forwards the target and flag to the
                // overlay controller.
                overlay.OverlayController.g((overlay.OverlayController) this.c, flag);
                return;
        }
    }

    /**
     * Argument order is id, target, flag, unlike the other deferred-call classes here, which take
     * the id last.
     */
    public TurboL(int id, Object target, boolean flag) {
        this.a = id;
        this.c = target;
        this.b = flag;
    }
}
