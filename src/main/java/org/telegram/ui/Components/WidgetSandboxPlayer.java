/*
 * Hosts one interactive widget message inside a chat view: it binds a WidgetMessage, draws its
 * current frame plus keyframed animation layers, and routes touch, mouse and hover input to the
 * widget runtime. Each press is tracked here and handed to a GestureArbiter, either when the
 * widget reports a gesture or when a short timeout expires. The arbiter's packed verdicts then
 * decide whether the widget's input is cancelled and whether parent views may intercept. All state
 * is touched on the main thread, and delayed callbacks go through one main-looper Handler that
 * endPress and unbind clear.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.utils.twidget.GestureArbiter;
import org.telegram.utils.twidget.WidgetRuntime;

import unnamed.AnimLayer;
import unnamed.FrameRenderer;
import unnamed.WidgetFrame;
import unnamed.WidgetMessage;

public final class WidgetSandboxPlayer {

    /**
     * If neither onGesture nor the press ending claims the press first, claimOnTimeout claims it
     * this many milliseconds after ACTION_DOWN, reporting no drag, horizontal or hold.
     */
    private static final long CLAIM_WAIT_MS = 150;

    /**
     * With static layers enabled, how long a non-first frame must stay shown before onStaticFrame
     * calls release() on its renderer.
     */
    private static final long STATIC_LAYER_MS = 333;
    /**
     * An ACTION_DOWN within this many milliseconds of the previous one and within 1 px of it on
     * both axes is treated as a repeat of the same press.
     */
    private static final long DUPLICATE_DOWN_MS = 100;

    private final Host host;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final float density;
    private final Paint placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch buffers reused by drawLayers and sample on every frame, so drawing allocates
     * nothing; layerKey holds the seven values interpolated for the current layer.
     */
    private final float[] layerValues = new float[9];
    private final float[] layerKey = new float[7];
    private final Matrix layerMatrix = new Matrix();
    private final Path layerClip = new Path();
    private final RectF layerRect = new RectF();
    private final float[] layerRadii = new float[8];

    private final Runnable claimTimeout = this::claimOnTimeout;
    private final Runnable holdTick = this::onHoldTick;

    private final GestureArbiter arbiter = new GestureArbiter();
    private final Runnable staticLayer = this::onStaticFrame;

    private WidgetMessage message;
    private boolean visible;
    private WidgetFrame shownFrame;

    /**
     * lastDownAt is this player's uptime clock at the last accepted down and drives duplicate
     * detection and msSinceTouch; lastDownTime is the event's own down time.
     */
    private long lastDownAt;
    private long lastDownTime;
    private float lastDownX;
    private float lastDownY;
    private boolean hovering;
    private float hoverX;
    private float hoverY;
    private int drawnWidth;
    private boolean previewing;

    /**
     * Per-press state. pressX and pressY stay at the down point in dp; lastX and lastY follow the
     * primary pointer so claims and cancels can report the latest position.
     */
    private boolean pressOpen;
    private boolean pressMouse;
    private int pressModifiers;
    private int pressButton;
    private long pressAt;
    private float pressX;
    private float pressY;
    private float lastX;
    private float lastY;
    private boolean claimed;
    private boolean claimX;
    private boolean claimHold;
    private boolean parentsHeld;
    private boolean parentsFree;
    private boolean downPending;
    private boolean widgetCancelled;
    private boolean holdTold;
    /**
     * Last packed value taken from the arbiter, or -1 before one arrives. The low two bits are the
     * kind and bits 2 to 4 a move code; -1 yields kind 3, which none of the checks match.
     */
    private int verdict = -1;

    public WidgetSandboxPlayer(Host host, float density) {
        this.host = host;
        this.density = density;
        placeholderPaint.setTextSize(14f * density);
        placeholderPaint.setColor(0xFF808080);
    }

    /**
     * Rebinding the same message is a no-op. Otherwise the old binding is torn down first, so only
     * one message at a time points back at this player, and the runtime's visibility is set to
     * visible && !frozen.
     */
    public void bind(WidgetMessage widgetMessage) {
        if (message == widgetMessage) {
            return;
        }
        unbind();
        message = widgetMessage;
        if (message != null) {
            message.player = this;
            message.visible = visible;
            if (message.turbo != null) {
                message.turbo.setVisible(visible && !message.frozen);
            }
        }
    }

    /**
     * Example: an open press whose verdict is still -1 blocks the menu only if the claim asked for
     * a hold, because ownsDragOrHold needs kind 1.
     */
    public boolean blocksMessageMenu() {
        return pressOpen && (verdict & 3) != 2 && (claimHold || ownsDragOrHold());
    }

    /**
     * Returns true only when some layer is still animating and the player is visible; every
     * fallback path returns false.
     */
    public boolean draw(Canvas canvas, int width) {
        drawnWidth = width;
        WidgetFrame frame = null;
        if (message != null) {
            frame = message.frame();
        }
        // An empty frame shows a loading or failure placeholder, chosen by whether the runtime
        // reports a loadError, and asks the message for a frame again. In preview mode nothing is
        // drawn.
        if (frame == null || frame.width <= 0) {
            if (previewing) {
                return false;
            }
            if (message != null) {
                message.request();
            }
            String error = null;
            if (message != null && message.turbo != null) {
                error = message.turbo.loadError;
            }
            canvas.drawText(LocaleController.getString(error == null ? R.string.WidgetLoading : R.string.WidgetLoadFailed), 12f * density, 28f * density, placeholderPaint);
            return false;
        }
        AnimLayer[] layers = frame.layers;
        FrameRenderer renderer = frame.renderer;

        boolean needAnimating = false;
        // Any renderer not yet ready triggers one request, but drawing goes on: the base renderer
        // still draws and drawLayers skips the layers that are not ready.
        if (!renderer.isReady()) {
            message.request();
        } else {
            for (AnimLayer layer : layers) {
                if (!layer.renderer.isReady()) {
                    message.request();
                    break;
                }
            }
        }
        // Frame identity changes drive the static-layer release schedule.
        if (frame != shownFrame) {
            onNewFrame(frame);
        }

        // Frames are scaled to the current width when they differ by more than 1 px. Example: a
        // 300 px frame drawn at 600 px is scaled by 2, and layers inherit that scale.
        boolean scaled = Math.abs(frame.width - drawnWidth) > 1;
        if (scaled) {
            canvas.save();
            float scale = (float) drawnWidth / frame.width;
            canvas.scale(scale, scale);
        }
        renderer.draw(canvas, 1f);

        if (layers.length > 0) {
            needAnimating = drawLayers(canvas, frame) && visible;
        }
        if (scaled) {
            canvas.restore();
        }
        return needAnimating;
    }

    /**
     * Falls back to 160 dp, for example 400 px at density 2.5, until the message reports a
     * positive height.
     */
    public int heightPx() {
        if (message != null && message.height > 0) {
            return message.height;
        }
        return Math.round(160f * density);
    }

    public boolean isVisible() {
        return visible;
    }

    public long lastDownTime() {
        return lastDownTime;
    }

    /**
     * Mouse presses never give up the swipe. An unclaimed touch press always may; a claimed one
     * only if it was not claimed as a drag and the verdict kind is not 1.
     */
    public boolean mayGiveSwipe() {
        return pressOpen && !pressMouse && (!claimed || (!claimX && (verdict & 3) != 1));
    }

    public WidgetMessage message() {
        return message;
    }

    /**
     * Returns -1 before the first accepted down.
     */
    public long msSinceTouch() {
        return lastDownAt == 0 ? -1 : SystemClock.uptimeMillis() - lastDownAt;
    }

    /**
     * Cursor changes from the widget apply only while the pointer hovers or a mouse press is open,
     * so a late change cannot override the cursor elsewhere.
     */
    public void onCursor(String cursor) {
        if (hovering || (pressOpen && pressMouse)) {
            host.setCursor(cursor);
        }
    }

    /**
     * The widget's own gesture report claims the press early, before CLAIM_WAIT_MS runs out; later
     * reports for the same press are ignored.
     */
    public void onGesture(boolean drag, boolean horizontal, boolean hold) {
        if (pressOpen && !claimed) {
            onClaim(drag, horizontal, hold);
        }
    }

    /**
     * Hover is forwarded in dp with phase 0. Exiting, leaving the bounds, previewing or a
     * non-interactive runtime ends any hover through endHover instead.
     */
    public void onHoverEvent(MotionEvent ev, boolean inside) {
        int action = ev.getActionMasked();
        boolean begin = inside && action != MotionEvent.ACTION_HOVER_EXIT;
        if (!begin || message == null || previewing || message.turbo == null || !message.turbo.interactive) {
            endHover();
            return;
        }
        hovering = true;
        hoverX = ev.getX() / density;
        hoverY = ev.getY() / density;
        int modifiers = modifiers(ev);
        WidgetRuntime turbo = message.turbo;
        long handle = turbo.nativeHandle;
        if (!turbo.destroyed && handle != 0) {
            turbo.bridge.sendHover(handle, 0, hoverX, hoverY, modifiers);
        }
    }

    public void onMessageFailure() {
        host.invalidateWidget();
    }

    public void onMessageFrame(boolean resized) {
        if (resized) {
            host.onWidgetResized();
        }
        host.invalidateWidget();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean finish = pressOpen && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
        // Input is refused with no message, in preview, or when the runtime is not interactive,
        // except that an up or cancel still finishes an open press. A cancel with no open press is
        // also refused.
        if (message == null || previewing || ((message.turbo == null || !message.turbo.interactive) && !finish) || (action == MotionEvent.ACTION_CANCEL && !pressOpen)) {
            return false;
        }
        // 0 = down, 1 = move, 2 = up, 3 = cancel
        int phase;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                phase = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                phase = 1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                phase = 2;
                break;
            case MotionEvent.ACTION_CANCEL:
                phase = 3;
                break;
            default:
                return false;
        }
        // A repeated down only refreshes lastDownTime, may upgrade the open press to a mouse
        // press, and flushes a pending down; it returns before the press state is reset.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            long now = SystemClock.uptimeMillis();
            if (now - lastDownAt < DUPLICATE_DOWN_MS && Math.abs(ev.getX() - lastDownX) < 1f && Math.abs(ev.getY() - lastDownY) < 1f) {
                if (ev.getDownTime() != 0) {
                    lastDownTime = ev.getDownTime();
                }
                if (!pressMouse && ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && !claimed) {
                    pressMouse = true;
                    pressButton = (ev.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0;
                    pressModifiers = modifiers(ev);
                    endHover();
                }
                flushDown();
                return true;
            }
            // A genuinely new down first cancels whatever press the widget still has open, then
            // resets every per-press flag before the claim timeout is armed.
            endWidgetPress();
            lastDownAt = now;
            lastDownTime = ev.getDownTime();
            lastDownX = ev.getX();
            lastDownY = ev.getY();
            endPress();
            pressOpen = true;
            pressMouse = ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
            pressButton = pressMouse && (ev.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0;
            pressModifiers = modifiers(ev);
            if (pressMouse) {
                endHover();
            }
            // A down with no down time and an unknown tool type is held back from the widget;
            // flushDown sends it on the next event, or endWidgetPress drops it if another down
            // arrives first.
            downPending = ev.getDownTime() == 0 && ev.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN;
            widgetCancelled = false;
            holdTold = false;
            parentsHeld = false;
            parentsFree = false;
            verdict = -1;
            pressAt = now;
            pressX = lastX = ev.getX() / density;
            pressY = lastY = ev.getY() / density;
            main.postDelayed(claimTimeout, CLAIM_WAIT_MS);
        } else {
             // Only single-pointer events move the tracked position; pointer downs and ups leave
             // it alone.
             if (pressOpen && ev.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN && ev.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
                lastX = ev.getX() / density;
                lastY = ev.getY() / density;
            }
        }
        if (action != MotionEvent.ACTION_DOWN) {
            flushDown();
        }
        // After the widget's input has been cancelled, only a fresh down gets through. Moves and
        // cancels forward every pointer, while downs and ups forward only the pointer at the
        // action index.
        if (!downPending && (!widgetCancelled || action == MotionEvent.ACTION_DOWN)) {
            int first = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL ? 0 : ev.getActionIndex();
            int last = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL ? ev.getPointerCount() : first + 1;
            for (int index = first; index < last; index++) {
                // Pointer 0 of an open press reuses the mouse flag and button captured at down, so
                // a duplicate down that upgraded to mouse stays consistent.
                boolean mouse = index == 0 && pressOpen ? pressMouse : ev.getToolType(index) == MotionEvent.TOOL_TYPE_MOUSE;
                WidgetRuntime turbo = message.turbo;
                if (turbo != null) {
                    turbo.sendInput(phase, ev.getX(index) / density, ev.getY(index) / density, ev.getPointerId(index), index == 0, mouse, modifiers(ev), mouse && index == 0 && pressOpen ? pressButton : 0);
                }
            }
        }
        if (pressOpen) {
            long now = SystemClock.uptimeMillis();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    // An up arriving before any claim claims the press with no gesture flags, so
                    // the arbiter always sees beginPress before release.
                    if (!claimed) {
                        onClaim(false, false, false);
                    }
                    apply(arbiter.release(now, leading(lastX), lastY));
                    endPress();
                    freeParents();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (claimed) {
                        apply(arbiter.moveTo(now, leading(lastX), lastY));
                    } else {
                        // Until the press is claimed, movement keeps parents from intercepting so
                        // the arbiter still gets a chance to decide.
                        holdParents();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    arbiter.cancelPress();
                    endPress();
                    freeParents();
                    break;
            }
        }
        return true;
    }

    /**
     * Preview mode keeps the message without registering as its player or changing its visibility;
     * draw then paints nothing until a frame exists, and input is refused.
     */
    public void preview(WidgetMessage widgetMessage) {
        unbind();
        message = widgetMessage;
        previewing = widgetMessage != null;
    }

    /**
     * In preview, only the local flag changes.
     */
    public void setVisible(boolean nextVisible) {
        if (visible != nextVisible) {
            visible = nextVisible;
            if (message != null && !previewing) {
                message.visible = visible;
                if (message.turbo != null) {
                    message.turbo.setVisible(visible && !message.frozen);
                }
            }
        }
    }

    public void unbind() {
        if (message == null) {
            return;
        }
        // A preview binding owns nothing, so it is dropped without cancelling input or touching
        // runtime visibility.
        if (previewing) {
            previewing = false;
            message = null;
            return;
        }
        endWidgetPress();
        endHover();
        message.visible = false;
        if (message.turbo != null) {
            message.turbo.setVisible(false);
        }
        if (message.player == this) {
            message.player = null;
        }
        message = null;
        main.removeCallbacks(staticLayer);
        shownFrame = null;
        endPress();
        arbiter.reset();
    }

    /**
     * The value -1 means no change and is ignored. Bit 0x20 cancels the widget's input once per
     * press. Kind 2 frees parents and, for move code 1 in bits 6 to 8, reports a bubble hold once
     * per press; kind 1 with a drag or hold keeps parents from intercepting unless they were
     * already freed.
     */
    private void apply(int next) {
        if (next == -1) {
            return;
        }
        int kind = next & 3;
        verdict = next;
        if ((next & 0x20) != 0 && !widgetCancelled) {
            widgetCancelled = true;
            WidgetRuntime turbo = message.turbo;
            if (turbo != null) {
                turbo.sendInput(3, lastX, lastY, 0, true, pressMouse, pressModifiers, pressButton);
            }
        }
        if (kind == 2) {
            freeParents();
            int move = (next >> 6) & 7;
            if (move == 1 && !holdTold) {
                holdTold = true;
                host.onBubbleHold();
            }
        } else if (kind == 1 && ownsDragOrHold() && !parentsFree) {
            if (parentsHeld) {
                host.disallowParentIntercept(true);
            } else {
                holdParents();
            }
        }
    }

    private boolean drawLayers(Canvas canvas, WidgetFrame frame) {
        // Layer clocks are in seconds, shifted by the frame's timeOrigin, and compared with each
        // layer's startTime.
        double now = System.nanoTime() / 1e9 + frame.timeOrigin;
        boolean active = false;
        for (AnimLayer layer : frame.layers) {
            float[] key = layer.keys;
            float[] radii = layer.radii;
            FrameRenderer renderer = layer.renderer;
            // each keyframe is 8 floats: time followed by 7 values
            int count = key.length / 8;
            if (count == 0 || !renderer.isReady()) {
                continue;
            }
            double t = Math.max(0.0, now - layer.startTime);
            double progress = 1.0;
            // A duration that is zero, negative or NaN pins progress at 1. Looping layers are
            // always active; one-shot layers stay active until progress reaches 1.
            if (layer.duration > 0.0) {
                if (layer.looping) {
                    progress = (t % layer.duration) / layer.duration;
                    active = true;
                } else {
                    progress = Math.min(1.0, t / layer.duration);
                    active |= progress < 1.0;
                }
            }
            sample(layer.keys, count, (float) progress);
            canvas.save();
            if (layer.clip != null) {
                // Clip rectangles are x, y, width, height in dp; radii are eight dp values for a
                // per-corner rounded clip.
                layerRect.set(layer.clip[0] * density, layer.clip[1] * density, (layer.clip[0] + layer.clip[2]) * density, (layer.clip[1] + layer.clip[3]) * density);
                if (radii == null) {
                    canvas.clipRect(layerRect);
                } else {
                    for (int i = 0; i < 8; i++) {
                        layerRadii[i] = radii[i] * density;
                    }
                    layerClip.rewind();
                    layerClip.addRoundRect(layerRect, layerRadii, Path.Direction.CW);
                    canvas.clipPath(layerClip);
                }
            }
            // The first six keyframe values form a row-major affine matrix, with only the
            // translations scaled from dp to px.
            layerValues[0] = layerKey[0];
            layerValues[1] = layerKey[2];
            layerValues[2] = layerKey[4] * density;
            layerValues[3] = layerKey[1];
            layerValues[4] = layerKey[3];
            layerValues[5] = layerKey[5] * density;
            layerValues[6] = 0f;
            layerValues[7] = 0f;
            layerValues[8] = 1f;
            layerMatrix.setValues(layerValues);
            canvas.concat(layerMatrix);
            // The seventh value is clamped to the range 0 to 1 and passed to the renderer's draw.
            renderer.draw(canvas, Math.max(0f, Math.min(1f, layerKey[6])));
            canvas.restore();
        }
        return active;
    }

    private void endHover() {
        if (!hovering) {
            return;
        }
        hovering = false;
        if (message != null && !previewing) {
            WidgetRuntime turbo = message.turbo;
            if (turbo != null) {
                long handle = turbo.nativeHandle;
                if (!turbo.destroyed && handle != 0) {
                    turbo.bridge.sendHover(handle, 1, hoverX, hoverY, 0);
                }
            }
        }
        // Hover always ends by restoring the cursor, even when the runtime is gone or destroyed
        // and no hover-exit is sent.
        host.setCursor(CONSTRAINT);
    }

    /**
     * Cancels both pending callbacks so neither a stale timeout nor a hold tick can act on a later
     * press.
     */
    private void endPress() {
        main.removeCallbacks(claimTimeout);
        main.removeCallbacks(holdTick);
        pressOpen = false;
        claimed = false;
    }

    /**
     * Sends a single cancel at the last known position when the widget has seen a down for the
     * open press. A pending down that was never sent is only marked cancelled.
     */
    private void endWidgetPress() {
        if (downPending) {
            downPending = false;
            widgetCancelled = true;
        }
        if (pressOpen && !widgetCancelled && message != null) {
            widgetCancelled = true;
            WidgetRuntime turbo = message.turbo;
            if (turbo != null) {
                turbo.sendInput(3, lastX, lastY, 0, true, pressMouse, pressModifiers, pressButton);
            }
        }
    }

    /**
     * The held-back down is sent with the original down position and the mouse, modifier and
     * button values captured at that time.
     */
    private void flushDown() {
        if (downPending) {
            downPending = false;
            if (message != null) {
                WidgetRuntime turbo = message.turbo;
                if (turbo != null) {
                    turbo.sendInput(0, pressX, pressY, 0, true, pressMouse, pressModifiers, pressButton);
                }
            }
        }
    }

    /**
     * Once freed, parents stay free for the rest of the press: holdParents and apply check
     * parentsFree before holding again.
     */
    private void freeParents() {
        if (!parentsFree) {
            parentsFree = true;
            if (parentsHeld) {
                host.disallowParentIntercept(false);
            }
        }
    }

    private void holdParents() {
        if (!parentsHeld && !parentsFree) {
            parentsHeld = true;
            host.disallowParentIntercept(true);
        }
    }

    private void claimOnTimeout() {
        onClaim(false, false, false);
    }

    /**
     * Mirrors x for right-to-left layouts. Example: drawnWidth 720 px at density 2 turns x = 30 dp
     * into 330 dp.
     */
    private float leading(float x) {
        return LocaleController.isRTL && drawnWidth > 0 ? drawnWidth / density - x : x;
    }

    // Maps Android meta state to the widget's modifier bits.
    private static int modifiers(MotionEvent ev) {
        int state = ev.getMetaState();
        int bits = 0;
        if ((state & KeyEvent.META_ALT_ON) != 0) {
            bits |= 1;
        }
        if ((state & KeyEvent.META_CTRL_ON) != 0) {
            bits |= 2;
        }
        if ((state & KeyEvent.META_META_ON) != 0) {
            bits |= 4;
        }
        if ((state & KeyEvent.META_SHIFT_ON) != 0) {
            bits |= 8;
        }
        return bits;
    }

    /**
     * Claims at most once per press. It begins the arbiter press at the down point, then replays
     * any movement made before the claim, adjusts parent interception and starts hold ticks.
     */
    private void onClaim(boolean drag, boolean horizontal, boolean hold) {
        if (!pressOpen || claimed) {
            return;
        }
        main.removeCallbacks(claimTimeout);
        claimed = true;
        int next = arbiter.beginPress(pressAt, leading(pressX), pressY, drag, horizontal, hold, pressMouse, pressButton);
        // When the arbiter's result has bit 0x800 set, the drag and hold requests are dropped for
        // this press.
        boolean cancelled = (next & 0x800) != 0;
        claimX = drag && !cancelled;
        claimHold = hold && !cancelled;
        apply(next);
        if (lastX != pressX || lastY != pressY) {
            apply(arbiter.moveTo(SystemClock.uptimeMillis(), leading(lastX), lastY));
        }
        // Drag, hold and mouse claims keep parents from intercepting; a plain claim frees them at
        // once.
        if (claimX || claimHold || pressMouse) {
            holdParents();
            if ((claimX || pressMouse) && !parentsFree) {
                host.disallowParentIntercept(true);
            }
        } else {
            freeParents();
        }
        scheduleHold();
    }

    /**
     * Runs on each deadline the arbiter gives and reschedules itself until the press ends or no
     * deadline remains.
     */
    private void onHoldTick() {
        if (!pressOpen || !claimed) {
            return;
        }
        apply(arbiter.holdTick(SystemClock.uptimeMillis()));
        scheduleHold();
    }

    /**
     * Without the static-layers setting only the shown frame is tracked. With it, the first frame
     * after binding calls release() on its renderer at once, and later frames do so after
     * STATIC_LAYER_MS.
     */
    private void onNewFrame(WidgetFrame next) {
        boolean first = shownFrame == null;
        shownFrame = next;
        main.removeCallbacks(staticLayer);
        if (!SharedConfig.widgetStaticLayers) {
            return;
        }
        if (first) {
            next.renderer.release();
        } else {
            main.postDelayed(staticLayer, STATIC_LAYER_MS);
        }
    }

    /**
     * Acts only if the frame is still the one shown for the same message, so a delayed call for a
     * replaced frame does nothing.
     */
    private void onStaticFrame() {
        if (shownFrame == null || message == null || message.frame() != shownFrame) {
            return;
        }
        shownFrame.renderer.release();
        host.invalidateWidget();
    }

    /**
     * True for kind 1 verdicts whose move code in bits 2 to 4 is 3, 4 or 5.
     */
    private boolean ownsDragOrHold() {
        int move = (verdict >> 2) & 7;
        return (verdict & 3) == 1
                && (move == 4
                || move == 5
                || move == 3);
    }

    /**
     * Keys are flat groups of eight floats: a time followed by seven values. It finds the last key
     * whose time is at most t and interpolates toward the next one.
     */
    private void sample(float[] key, int count, float t) {
        int index = 0;
        int step = 8;
        // Example: key times 0, 0.5 and 1 with t = 0.75 give index 1, right 2 and u = 0.5. Past
        // the last key, right equals index and u is 0.
        while (index + 1 < count && key[(index + 1) * step] <= t) {
            index++;
        }
        int right = Math.min(index + 1, count - 1);
        float u;
        if (right == index) {
            u = 0f;
        } else {
            float a = key[index * step];
            float b = key[right * step];
            // Equal or decreasing neighbouring times give u = 0 rather than a division by zero or
            // a negative span.
            u = Math.max(0f, Math.min(1f, b <= a ? 0f : (t - a) / (b - a)));
        }
        for (int j = 0; j < 7; j++) {
            float a = key[1 + index * step + j];
            float b = key[1 + right * step + j];
            layerKey[j] = androidx.recyclerview.widget.TurboF.a(b, a, u, a);
        }
    }

    /**
     * holdDelay returns an absolute uptime deadline. A negative or NaN value stops ticking.
     * Example: deadline 1000.2 at uptime 900 posts the tick after 101 ms, and a past deadline
     * posts it with no delay.
     */
    private void scheduleHold() {
        main.removeCallbacks(holdTick);
        double delay = arbiter.holdDelay();
        if (!pressOpen || !(delay >= 0.0)) {
            return;
        }
        main.postDelayed(holdTick, Math.max(0, (long) Math.ceil(delay) - SystemClock.uptimeMillis()));
    }

    /**
     * Cursor value restored when hovering ends.
     */
    private static final String CONSTRAINT = "auto";

    /**
     * Callbacks into the owning view. disallowParentIntercept receives true or false as parents
     * are held or freed.
     */
    public interface Host {
        void disallowParentIntercept(boolean disallow);
        void invalidateWidget();
        void onBubbleHold();
        void onWidgetResized();
        void setCursor(String cursor);
    }
}
