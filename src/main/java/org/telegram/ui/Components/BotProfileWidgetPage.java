/*
 * Shows a bot's profile widget in a scrolling area above a Start / Open button. setWidget finds or
 * creates a WidgetSession in WidgetRegistry, keyed by account, bot, payload hash and query flags,
 * and takes its WidgetMessage. startIfReady binds that message to the WidgetSandboxPlayer only
 * once the page is attached, active and laid out. stop and release undo this in two steps: stop
 * unbinds the message, and release also drops the registry entry. The current insets, top chrome
 * area, button area and viewport height are sent to the widget as a JSON string in dp whenever
 * they change.
 */
package org.telegram.ui.Components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.ui.Components.blur3.capture.IBlur3Hash;
import org.telegram.utils.twidget.WidgetRuntime;

import unnamed.BotActionButton;
import unnamed.EngineCounter;
import unnamed.StorageTask;
import unnamed.ThemeParams;
import unnamed.WidgetFrame;
import unnamed.WidgetMessage;
import unnamed.WidgetMessageTask;
import unnamed.WidgetPageHost;
import unnamed.WidgetRefresher;
import unnamed.WidgetRegistry;
import unnamed.WidgetSession;
import unnamed.WidgetTemplates;

/**
 * Bot profile page that draws the bot's profile widget with {@link WidgetSandboxPlayer}
 * inside a ScrollView, above a Start / Open button.
 */
@SuppressLint("ViewConstructor")
public class BotProfileWidgetPage extends FrameLayout implements WidgetSandboxPlayer.Host, WidgetPageHost, IBlur3Capture {
	/**
	 * Vertical padding around the button, in dp; updateGeometry reserves BOTTOM_BUTTON_DP + 2 ×
	 * BOTTOM_PAD_DP = 72 dp as the widget's bottom content inset.
	 */
	public static final int BOTTOM_PAD_DP = 12;
	public static final int BOTTOM_BUTTON_DP = 48;

	public interface Delegate {
		boolean isStarted();
		boolean isBlocked();
		boolean hasMainApp();
		void onStart();
		void onOpenApp();
		void onOpenChat();
		void onContentChanged();
	}

	private final int account;
	private final long botId;
	private final Theme.ResourcesProvider resourcesProvider;
	private final Delegate delegate;
	private final int background;

	private final WidgetSandboxPlayer player;
	private final ScrollView scroll;
	private final WidgetView widgetView;

	private final FrameLayout bottomBar;
	private final BotActionButton button;

	/**
	 * System insets in pixels from setInsets; they set the bottom bar margins and the device part
	 * of the geometry.
	 */
	private final Rect device = new Rect();
	private int chromeTop;

	/**
	 * The bound widget message; shown is true from a successful startIfReady until stop, and
	 * active starts true, so only attachment and size gate the first start.
	 */
	private WidgetMessage message;
	private boolean attached;
	private boolean shown;
	private boolean active = true;

	public View getBottomBar() { return bottomBar; }
	public View getWidgetView() { return widgetView; }
	public int deviceTop() { return device.top; }
	/**
	 * Returns true when there is no message, so there is nothing to wait for; otherwise true once
	 * the runtime's current frame is ready, or the runtime reports a ready frame, or a frame
	 * buffer exists.
	 */
	public boolean hasLoadedFrame() {
		WidgetMessage m = message;
		if (m == null) return true;
		WidgetRuntime turbo = m.turbo;
		WidgetFrame frame = turbo == null ? null : turbo.currentFrame;
		if (frame != null && (frame.ready || turbo.frameReady)) return true;
		return (turbo == null ? null : turbo.frameBuffer) != null;
	}

	public BotProfileWidgetPage(Context context, int account, long botId,
			Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
		super(context);
		this.account = account;
		this.botId = botId;
		this.resourcesProvider = resourcesProvider;
		this.delegate = delegate;
		this.player = new WidgetSandboxPlayer(this, AndroidUtilities.density);

		background = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);

		// Every scroll step calls onContentChanged, so the delegate learns that the visible
		// content moved.
		scroll = new ScrollView(context) {
			@Override public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
				super.onScrollChanged(left, top, oldLeft, oldTop);
				delegate.onContentChanged();
			}
		};
		scroll.setFillViewport(true);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

		widgetView = new WidgetView(context);
		scroll.addView(widgetView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

		bottomBar = new FrameLayout(context);
		button = EngineCounter.createButton(context, resourcesProvider, true);
		button.setOnClickListener(BotProfileWidgetPage.this::onButtonClicked);
		bottomBar.addView(button, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, BOTTOM_BUTTON_DP, Gravity.FILL, 16, BOTTOM_PAD_DP, 16, BOTTOM_PAD_DP));
		addView(bottomBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
		// Sets the first button label from the delegate's current state.
		updateState();
	}

	public void setInsets(int left, int top, int right, int bottom) {
		// Unchanged insets return early, so repeated calls cause no relayout and no geometry push.
		if (device.left == left && device.top == top && device.right == right && device.bottom == bottom) return;
		device.set(left, top, right, bottom);
		LayoutParams lp = (LayoutParams) bottomBar.getLayoutParams();
		lp.bottomMargin = device.bottom;
		lp.leftMargin = device.left;
		lp.rightMargin = device.right;
		requestLayout();
		updateGeometry();
	}

	public void setChromeTop(int chromeTop) {
		if (this.chromeTop == chromeTop) return;
		this.chromeTop = chromeTop;
		updateGeometry();
	}

	public void updateState() {
		// Blocked counts as not started. The label is Start, then Open App if there is a main app,
		// then Open Chat; onButton makes the same choice, so the label matches the action.
		boolean started = delegate.isStarted() && !delegate.isBlocked();
		String text = !started ? LocaleController.getString(R.string.Start) : delegate.hasMainApp() ? LocaleController.getString(R.string.ProfileBotOpenApp) : LocaleController.getString(R.string.BotProfileOpenChat);
		button.setText(text, false);
	}

	@Override public final void onBubbleHold() {
	}

	private void onButtonClicked(View view) {
		onButton();
	}

	private void onButton() {
		if (!delegate.isStarted() || delegate.isBlocked()) {
			delegate.onStart();
			return;
		}
		if (delegate.hasMainApp()) delegate.onOpenApp();
		else delegate.onOpenChat();
	}

	/** Binds the message and starts the widget once the page is attached, active and laid out. */
	private void startIfReady() {
		if (shown || message == null || !attached || !active || getWidth() <= 0 || getHeight() <= 0) return;
		// shown is set first, so a second call returns at the guard, and the width is given to the
		// message before its geometry.
		shown = true;
		message.setWidth(getWidth());
		updateGeometry();

		boolean isDark = resourcesProvider != null ? resourcesProvider.isDark() : Theme.isCurrentThemeDark();
		String params;
		// Builds the start parameters: color scheme, theme params when available, and a text
		// payload with fixed padding. If any of this throws, it logs and uses the fallback JSON
		// for the same dark flag.
		try {
			JSONObject p = new JSONObject();
			p.put("colorScheme", isDark ? "dark" : "light");
			JSONObject tp = ThemeParams.build(resourcesProvider, true);
			if (tp != null) p.put("params", tp);
			JSONObject text = WidgetTemplates.defaultPayload();
			text.put("padding", "8px 16px");
			p.put("text", text);
			params = p.toString();
		} catch (Exception e) {
			FileLog.e(e);
			params = WidgetTemplates.fallbackJson(isDark);
		}
		message.setParams(params);
		player.bind(message);
		player.setVisible(true);

		WidgetSession session = WidgetRegistry.sessionOf(message);
		// Setting this page as the session host lets the session reach the page's WidgetPageHost
		// callbacks.
		if (session != null) session.host = this;
		WidgetRegistry.prepare(message);
		WidgetRefresher.refresh(message);
		widgetView.requestLayout();
		widgetView.invalidate();
	}

	private void stop() {
		// Does nothing unless started. The session refCount is lowered but never below zero, and
		// the stop time is recorded before the registry state is flushed.
		if (!shown) return;
		shown = false;
		player.setVisible(false);
		player.unbind();
		if (message != null) {
			WidgetSession session = WidgetRegistry.sessionOf(message);
			if (session != null) {
				session.refCount = Math.max(0, session.refCount - 1);
				session.lastStopMillis = System.currentTimeMillis();
				WidgetRegistry.flushState();
				WidgetRegistry.beginUpdate();
				WidgetRegistry.endUpdate();
			}
		}
	}

	/** Passes the insets, the chrome and button areas and the viewport height to the widget, in dp. */
	private void updateGeometry() {
		if (message == null) return;
		int height = getHeight();
		if (height <= 0) return;
		float density = AndroidUtilities.density;
		int buttonHolder = AndroidUtilities.dp(BOTTOM_BUTTON_DP + BOTTOM_PAD_DP * 2);
		WidgetMessage target = message;
		float top = device.top / density;
		float bottom = device.bottom / density;
		float left = device.left / density;
		float right = device.right / density;
		float contentTop = chromeTop / density;
		float contentBottom = buttonHolder / density;
		float viewportHeight = height / density;
		// Worked example at density 2, chromeTop 100 px and a 1000 px page: content top 50.00,
		// content bottom dp(72) = 144 px → 72.00, viewport height 500.00. The JSON is stored,
		// marked dirty and posted as a task only when it differs from the last string, all while
		// holding the message's lock.
		synchronized (target) {
			String geometry = String.format(Locale.US,
					"{\"device\":{\"top\":%.2f,\"right\":%.2f,\"bottom\":%.2f,\"left\":%.2f},\"content\":{\"top\":%.2f,\"right\":0,\"bottom\":%.2f,\"left\":0,\"cornerLeft\":0,\"cornerRight\":0},\"viewportHeight\":%.2f}",
					top, right, bottom, left, contentTop, contentBottom, viewportHeight);
			if (!geometry.equals(target.geometryJson)) {
				target.geometryJson = geometry;
				target.geometryDirty = true;
				AndroidUtilities.runOnUIThread(new WidgetMessageTask(target, (byte) 1));
			}
		}
	}

	public void setWidget(TL_bots.TL_botProfileWidget widget) {
		WidgetMessage next;
		if (widget != null && widget.payload != null) {
			// Example key for account 0, bot 42, can_query true, background_query false:
			// "tg-widget:profile/0/42/<payload hash>/10". A changed payload or flag therefore
			// gives a new session.
			String key = "tg-widget:profile/" + account + "/" + botId + "/" + Arrays.hashCode(widget.payload) + "/"
					+ (widget.can_query ? 1 : 0) + (widget.background_query ? 1 : 0);
			WidgetSession session = (WidgetSession) WidgetRegistry.sessions.get(key);
			// A new session is registered at once and its storage task is queued; an existing
			// session only takes the new data hash and parsed chat and public data.
			if (session == null) {
				WidgetSession created = new WidgetSession(key, account, botId, widget);
				WidgetRegistry.sessions.put(key, created);
				MessagesStorage storage = MessagesStorage.getInstance(created.account);
				storage.getStorageQueue().postRunnable(new StorageTask(storage, created, (byte) 20));
			} else {
				session.publicDataHash = widget.public_data_hash;
				WidgetRegistry.updateData(session, WidgetRegistry.parseData(widget.chat_data), WidgetRegistry.parseData(widget.public_data));
			}
			next = WidgetRegistry.getMessage(key);
		} else {
			next = null;
		}
		// The same message means nothing to do; otherwise the old one is fully released before the
		// new one may start.
		if (next == message) return;
		release();
		message = next;
		startIfReady();
	}

	public void setActive(boolean active) {
		// Deactivating only stops the widget; it keeps the message so that reactivating can start
		// it again.
		if (this.active == active) return;
		this.active = active;
		if (active) startIfReady();
		else stop();
	}

	public void release() {
		// After stopping, the host link is cleared. A registered session is then removed from the
		// registry and its message disposed inside a begin/end update pair. unbind runs again at
		// the end, since stop skips it when the widget was never shown.
		stop();
		if (message != null) {
			WidgetSession session = WidgetRegistry.sessionOf(message);
			if (session != null) session.host = null;
			WidgetMessage msg = message;
			WidgetSession ws = WidgetRegistry.sessionOf(msg);
			if (ws != null && ws.registered) {
				WidgetRegistry.beginUpdate();
				ws.host = null;
				WidgetRegistry.sessions.remove(ws.key);
				msg.dispose();
				msg.frame = null;
				msg.surface = null;
				msg.callback = null;
				WidgetRegistry.endUpdate();
			}
			message = null;
		}
		player.unbind();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		startIfReady();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		stop();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// While shown, a new size updates the width and geometry at once. startIfReady is posted
		// rather than called, so a start held back by a zero size runs after this layout pass.
		if (message != null && shown) {
			message.setWidth(w);
			updateGeometry();
		}
		AndroidUtilities.runOnUIThread(this::startIfReady);
	}

	@Override
	public void disallowParentIntercept(boolean disallow) {
		scroll.requestDisallowInterceptTouchEvent(disallow);
	}

	@Override
	public View hostView() {
		return widgetView;
	}

	@Override
	public void invalidateWidget() {
		widgetView.invalidate();
		delegate.onContentChanged();
	}

	@Override
	public void restartWidget() {
		// Only a running widget restarts; stop followed by startIfReady rebinds it with freshly
		// built params and geometry.
		if (!shown) return;
		stop();
		startIfReady();
	}

	@Override
	public void onWidgetResized() {
		WidgetRefresher.refresh(message);
		widgetView.requestLayout();
	}

	@Override
	public void setCursor(String cursor) {
	}

	@Override
	public final void captureCalculateHash(IBlur3Hash hash, RectF rect) {
		// Marks this content as unable to give a blur hash.
		hash.unsupported();
	}

	@Override
	public void capture(Canvas canvas, RectF rect) {
		// The background is always filled. The widget is drawn only on hardware canvases, shifted
		// by the view position minus the scroll offset to match its place on screen.
		canvas.drawColor(background);
		if (!canvas.isHardwareAccelerated()) return;
		canvas.save();
		canvas.translate(widgetView.getLeft() - scroll.getScrollX(), widgetView.getTop() - scroll.getScrollY());
		player.draw(canvas, widgetView.getWidth());
		canvas.restore();
	}

	private class WidgetView extends View {
		public WidgetView(Context context) {
			super(context);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Height is at least the page height, so the scroll area is always filled, and grows
			// to the player's content height.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.max(BotProfileWidgetPage.this.getHeight(), player.heightPx()));
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.drawColor(background);
			// A true result from draw asks for another frame.
			if (player.draw(canvas, getWidth())) invalidate();
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouchEvent(MotionEvent event) {
			// Touch and hover reach the player only while shown; before that, touch events are not
			// consumed.
			return shown && player.onTouchEvent(event);
		}

		@Override
		public boolean onHoverEvent(MotionEvent event) {
			if (shown) player.onHoverEvent(event, true);
			return shown;
		}
	}
}
