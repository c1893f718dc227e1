/*
 * Shows the current call in a system picture-in-picture window. It stacks the remote video, the
 * peer avatar, the name, a status line, the self view and a mic badge; children added later draw
 * on top. Each `update` call reads the shared `VoIPService` and decides between video and avatar.
 * The view must be refreshed by calling `update` repeatedly, because it has no listener of its
 * own. The renderer and self view started in the constructor are stopped only by `release`.
 */
package org.telegram.ui.Components.voip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.webrtc.RendererCommon;

/**
 * View shown inside the system picture-in-picture window: the remote video (or the peer's avatar),
 * the name, a call status line, the self view and a mute indicator. Its state is read from
 * {@link VoIPService#getSharedInstance()}.
 */
@SuppressLint("ViewConstructor")
final class CallSystemPipView extends FrameLayout {
	/**
	 * How long the remote video is shown while no first frame has been rendered yet; after that the
	 * avatar is shown until a frame arrives.
	 */
	private static final long FIRST_FRAME_WAIT_MS = 1200;

	/**
	 * Package-visible so code outside this class can reach the renderer. Its renderer shares the
	 * EGL context returned by `VideoCapturerDevice.getEglBase()`.
	 */
	final VoIPTextureView textureView;

	private final CallPipAvatarView avatarView;
	private final TextView nameView;
	private final TextView statusView;
	private final CallPipSelfView selfView;
	private final ImageView micView;

	/**
	 * Compared by reference in `update`, so the avatar and name are only reloaded when the service
	 * hands back a different user object.
	 */
	@Nullable
	private TLRPC.User shownUser;
	private boolean videoShown;
	/**
	 * Start of the current first-frame wait window. It is set at construction and reset by
	 * `restartFrameWait`.
	 */
	private long createdAt;

	public CallSystemPipView(Context context) {
		super(context);
		videoShown = false;
		createdAt = SystemClock.elapsedRealtime();
		setBackgroundColor(0xFF1B1F23);

		textureView = new VoIPTextureView(context, false, true, false, false);
		textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
		textureView.renderer.setEnableHardwareScaler(true);
		textureView.renderer.setRotateTextureWithScreen(true);
		textureView.scaleType = VoIPTextureView.SCALE_TYPE_FIT;
		// Initialized before the view is added, so the renderer is ready to take frames as soon as
		// it is attached.
		textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
		if (textureView.backgroundView != null) {
			textureView.backgroundView.setVisibility(GONE);
		}
		addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

		avatarView = new CallPipAvatarView(context);
		// Added after the texture view and full-size, so while visible it covers the video
		// completely.
		addView(avatarView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

		nameView = new TextView(context);
		nameView.setTextColor(0xFFFFFFFF);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		nameView.setSingleLine();
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		nameView.setGravity(Gravity.CENTER_HORIZONTAL);
		nameView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
		addView(nameView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 12, 0, 12, 8));

		statusView = new TextView(context);
		statusView.setTextColor(0xB3FFFFFF);
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		statusView.setSingleLine();
		statusView.setGravity(Gravity.CENTER_HORIZONTAL);
		statusView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
		// Stays hidden until `update` sees a call that is not yet established.
		statusView.setVisibility(GONE);
		addView(statusView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 32, 8, 32, 0));

		selfView = new CallPipSelfView(context);
		addView(selfView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
		// Paired with `selfView.stop()` in `release`.
		selfView.start();

		micView = new ImageView(context);
		micView.setScaleType(ImageView.ScaleType.CENTER);
		micView.setColorFilter(0xFFFFFFFF);
		micView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(28), 0x66000000));
		addView(micView, LayoutHelper.createFrame(28, 28, Gravity.TOP | Gravity.LEFT, 6, 6, 0, 0));
	}

	/**
	 * A null service counts as no remote video, so callers can pass `getSharedInstance()` straight
	 * in.
	 */
	public static boolean hasRemoteVideo(VoIPService service) {
		return service != null && service.getRemoteVideoState() == 2;
	}

	private void setVideoShown(boolean videoShown) {
		// Visibility is only touched when the choice actually changes. The status line and the mic
		// badge are left alone.
		if (videoShown == this.videoShown) return;
		this.videoShown = videoShown;
		avatarView.setVisibility(videoShown ? GONE : VISIBLE);
		nameView.setVisibility(videoShown ? GONE : VISIBLE);
	}

	/**
	 * Undoes the two start-up steps of the constructor: it stops the self view and releases the
	 * renderer initialized there.
	 */
	public void release() {
		selfView.stop();
		textureView.renderer.release();
	}

	/** Restarts the first-frame wait window and refreshes the view. */
	public void restartFrameWait() {
		createdAt = SystemClock.elapsedRealtime();
		update();
	}

	/**
	 * Does nothing while no service exists. In that case every child keeps whatever it showed
	 * last.
	 */
	public void update() {
		VoIPService service = VoIPService.getSharedInstance();
		if (service == null) return;

		TLRPC.User user = service.getUser();
		// A null user keeps the previously shown avatar and name.
		if (user != null && user != shownUser) {
			shownUser = user;
			avatarView.setPeer(service.getAccount(), user);
			nameView.setText(UserObject.getUserName(user));
		}

		boolean videoAvailable = hasRemoteVideo(service);
		// Example: with remote video available and `createdAt` at 1000 ms, a call at 1800 ms gives
		// 800 < 1200, so the video shows even without a frame. At 2300 ms the gap is 1300, so the
		// avatar shows unless a first frame has already been rendered.
		boolean showVideo = videoAvailable && (textureView.renderer.isFirstFrameRendered() || SystemClock.elapsedRealtime() - createdAt < FIRST_FRAME_WAIT_MS);
		setVideoShown(showVideo);

		micView.setImageResource(service.isMicMute() ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);
		selfView.update();

		int callState = service.getCallState();
		// Reconnecting has to be checked first. It is also not `STATE_ESTABLISHED`, so the next
		// check would otherwise label it as connecting.
		if (callState == VoIPService.STATE_RECONNECTING) {
			statusView.setText(LocaleController.getString(R.string.VoipReconnecting));
			statusView.setVisibility(VISIBLE);
			return;
		}
		if (callState != VoIPService.STATE_ESTABLISHED) {
			statusView.setText(LocaleController.getString(R.string.VoipConnecting));
			statusView.setVisibility(VISIBLE);
			return;
		}
		statusView.setVisibility(GONE);
	}
}
