/*
 * Shows a panel that slides in from the right with the chat's forum topics, or the user's
 * saved-message dialogs, plus a header, a search field, optional icon filter chips and an optional
 * new-topic button. One progress value from 0 (hidden) to 1 (open) sets the panel's translation,
 * the dim behind it and its visibility. open, close, settle and the touch handlers all change it
 * through setProgress, mostly by way of animateTo. update rebuilds the list through
 * Adapter.update, which filters cached topics by query and chosen icon, appends server search hits
 * and diffs the result.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ellipi.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildFlags;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleFormatter;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.NotificationCenterDelegate;
import org.telegram.messenger.SavedDialog;
import org.telegram.messenger.TextViewFactory;
import org.telegram.messenger.TopicsController;
import org.telegram.messenger.TopicsLoader;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_forum;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Forum.ForumBubbleDrawable;
import org.telegram.ui.Components.Forum.ForumUtilities;

/**
 * Listens to NotificationCenter only between onAttachedToWindow and onDetachedFromWindow. Every
 * list rebuild, from a notification, a text edit, a tag tap or opening, goes through update().
 */
public class TopicsSidePanel extends FrameLayout implements NotificationCenterDelegate {

    /**
     * Upper bound in dp for the panel's content width; updateContentWidth can shrink it to as
     * little as 200dp on narrow screens.
     */
    public static final int PANEL_WIDTH = 288;
    /**
     * Corner radius in dp. The outline provider pushes the rounded rect past the right edge, so
     * only the left corners look round.
     */
    private static final int PANEL_RADIUS = 24;

    /**
     * Height in dp of the tag strip. applyTagsShown pushes the list down by this amount scaled by
     * tagsShown.
     */
    private static final int TAGS_HEIGHT = 36;
    /**
     * Scale a chip starts from when it pops in; applyTagsPop interpolates from here to 1.
     */
    private static final float TAGS_POP_MIN_SCALE = 0.6f;

    private final Paint dimPaint = new Paint();
    private final FrameLayout panel;
    private final RecyclerListView listView;
    private final Adapter adapter;
    private final RecyclerListView tagsView;
    private final TagsAdapter tagsAdapter;
    private final EditText searchField;
    private View topFade;
    private View bottomFade;
    private View newTopicIsland;
    /**
     * Starts at -1 so the first updateBottomInset call always sees a change and applies the
     * paddings, even when the real inset is 0.
     */
    private int bottomInset = -1;

    private final int currentAccount;
    private final long dialogId;
    /**
     * Set from ChatObject.isMonoForum. When true, rows show the peer each topic belongs to, topic
     * ids become peer dialog ids, and server search and icon grouping are off.
     */
    private final boolean mono;
    /**
     * True when the dialog is the current user's own. The list then holds saved-message dialogs
     * instead of forum topics.
     */
    private final boolean saved;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Delegate delegate;

    /**
     * Open fraction in 0..1. It is written only in setProgress, which clamps it.
     */
    private float progress;
    /**
     * Compared with Item.getId when rows bind, to mark the selected row; a value of 0 matches the
     * leading whole-chat row.
     */
    private long currentTopicId;
    /**
     * Right system inset in pixels. It is added to the panel's width and right padding so content
     * stays clear of it.
     */
    private int rightInset;
    /**
     * Panel width without the right inset. onTouchEvent divides drag distance by it to turn pixels
     * into progress.
     */
    private int contentWidth = dp(PANEL_WIDTH);

    /**
     * Trimmed, lowercased search text with one leading @ removed; empty means no text filter.
     */
    private String query = "";
    /**
     * Debounced runnable that will send the server search, or null when none is pending.
     */
    private Runnable serverSearch;
    /**
     * Id of the in-flight server search request, or 0 when there is none.
     */
    private int serverSearchReqId;
    /**
     * Topics from the last server search whose query still matched. Adapter.update appends them
     * after local matches.
     */
    private final ArrayList<TLRPC.TL_forumTopic> serverResults = new ArrayList<>();

    /**
     * Key of the chosen tag chip, in the form built by getIconKey, or null when no icon filter
     * applies.
     */
    private String chosenIcon;
    /**
     * Backing list of TagsAdapter; updateIconGroups replaces its contents in place.
     */
    private final ArrayList<IconGroup> iconGroups = new ArrayList<>();
    private ValueAnimator tagsAnimator;
    private ValueAnimator tagsPopAnimator;
    /**
     * Animated visibility of the tag strip in 0..1, written by applyTagsShown.
     */
    private float tagsShown;
    /**
     * Target visibility. setTagsShown returns early when asked for the value it already holds.
     */
    private boolean tagsVisible;
    /**
     * Shared by every TagButton: onMeasure measures counts with it and onDraw recolors it before
     * drawing.
     */
    private final TextPaint tagCountPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    {
        tagCountPaint.setTextSize(dp(13));
        tagCountPaint.setTypeface(AndroidUtilities.bold());
    }

    /**
     * Host callbacks. onProgressChanged fires on every setProgress call, animation frames
     * included. getButtonReserve is subtracted from the width the panel may use. drawOverDim
     * paints after the dim and before the panel. onTopicLongClick returns whether the long press
     * was consumed.
     */
    public interface Delegate {
        void onTopicSelected(long topicId);
        boolean onTopicLongClick(TLRPC.TL_forumTopic topic, View panelView);
        void onNewTopic();
        void onOpenProfile();
        void onOpenMenu(View anchor);
        void onProgressChanged(float progress);
        void drawOverDim(Canvas canvas);
        int getButtonReserve();
    }

    /**
     * Builds the whole view tree once. Field initializers, including the paints declared further
     * down, run before this body, so their sizes can be set at the top here.
     */
    public TopicsSidePanel(Context context, int currentAccount, long dialogId, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);
        titlePaint.setTextSize(dp(16));
        titlePaint.setTypeface(AndroidUtilities.bold());
        timePaint.setTextSize(dp(13));
        previewPaint.setTextSize(dp(15));
        counterPaint.setTextSize(dp(12));
        counterPaint.setTypeface(AndroidUtilities.bold());
        this.currentAccount = currentAccount;
        this.dialogId = dialogId;
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;
        // Chat dialogs use negative ids, so the chat is looked up by -dialogId; when it is
        // missing, the header uses the user branch unless the dialog is saved or mono.
        TLRPC.Chat initChat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
        this.mono = ChatObject.isMonoForum(initChat);
        // The user's own dialog id equals the client user id; that makes this a saved-messages
        // panel.
        this.saved = dialogId == UserConfig.getInstance(currentAccount).getClientUserId();

        // FrameLayout skips its own drawing by default; clearing the flag makes the view take part
        // in drawing.
        setWillNotDraw(false);

        panel = new FrameLayout(context) {
            @Override
            public void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
            }
        };
        panel.setElevation(dp(9));
        // The rect is drawn w + radius wide, so the right corners fall outside the view and only
        // the left edge is rounded once clipped.
        panel.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getWidth();
                outline.setRoundRect(0, 0, w + dp(PANEL_RADIUS), view.getHeight(), dp(PANEL_RADIUS));
            }
        });
        panel.setClipToOutline(true);
        // Consumes touches on empty panel areas, so they stop here and do not reach this view's
        // onTouchEvent.
        panel.setOnTouchListener((v, ev) -> {
            return true;
        });
        addView(panel, LayoutHelper.createFrame(PANEL_WIDTH, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT));

        // Header rows sit below the status bar; every vertical offset in the panel is measured
        // from here.
        int topOffset = AndroidUtilities.statusBarHeight;

        MessagesController messages = MessagesController.getInstance(currentAccount);

        final BackupImageView avatarView = new BackupImageView(context);
        avatarView.setRoundRadius(dp(20));
        final AvatarDrawable avatarDrawable = new AvatarDrawable();
        String dialogTitle = "";
        String dialogStatus;
        // Header content depends on the dialog kind. Saved messages show a count of saved dialogs,
        // mono shows the linked chat when loaded, a chat shows its member count, and a user shows
        // the name.
        if (saved) {
            avatarDrawable.setAvatarType(1);
            avatarDrawable.setScaleSize(.75f);
            avatarView.setImageDrawable(avatarDrawable);
            dialogTitle = LocaleFormatter.getString(2131745379, null);
            dialogStatus = LocaleFormatter.formatPluralCount(messages.getSavedMessagesController().allDialogs.size(), "Chats");
        } else if (mono) {
            TLRPC.Chat dc = initChat;
            if (dc != null) {
                // Uses the chat that linked_monoforum_id points to when it is loaded, and
                // otherwise keeps the first chat.
                TLRPC.Chat base = messages.getChat(dc.linked_monoforum_id);
                if (base != null) dc = base;
            }
            if (dc != null) {
                avatarDrawable.setInfo(currentAccount, dc);
                avatarView.setForUserOrChat(dc, avatarDrawable);
                dialogTitle = dc.title;
            }
            dialogStatus = LocaleFormatter.getString(2131743256, null);
        } else if (initChat != null) {
            avatarDrawable.setInfo(currentAccount, initChat);
            avatarView.setForUserOrChat(initChat, avatarDrawable);
            dialogTitle = initChat.title;
            TLRPC.ChatFull full = messages.getChatFull(initChat.id);
            // Uses the full-info count only when it is positive. Full info with 0 and a chat
            // reporting 120 gives 120; when both are 0, the generic status string is shown.
            int members = full != null && full.participants_count > 0 ? full.participants_count : initChat.participants_count;
            dialogStatus = members > 0 ? LocaleFormatter.formatPluralStringComma("Members", members, ',') : LocaleFormatter.getString(2131743267, null);
        } else {
            TLRPC.User user = messages.getUser(dialogId);
            if (user != null) {
                avatarDrawable.setInfo(currentAccount, user);
                avatarView.setForUserOrChat(user, avatarDrawable);
                dialogTitle = UserObject.getUserName(user);
            }
            dialogStatus = LocaleFormatter.getString(2131743267, null);
        }

        // Scales itself slightly while pressed: setPressed feeds the bounce, and draw applies its
        // scale around the centre.
        final FrameLayout profileView = new FrameLayout(context) {
            private final ButtonBounce bounce = new ButtonBounce(this);
            @Override
            public void draw(Canvas canvas) {
                float s = bounce.getScale(.03f);
                canvas.save();
                canvas.scale(s, s, getWidth() / 2f, getHeight() / 2f);
                super.draw(canvas);
                canvas.restore();
            }
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                bounce.setPressed(pressed);
            }
        };
        profileView.setBackground(Theme.createRadSelectorDrawable(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.06f), 24, 24));
        profileView.setOnClickListener((v) -> {
            if (delegate != null) {
                delegate.onOpenProfile();
            }
        });
        // The 52dp right margin keeps the header clear of the 40dp menu button placed 8dp from the
        // right edge.
        panel.addView(profileView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP | Gravity.LEFT, dp(6), topOffset - dp(1), dp(52), 0));
        profileView.addView(avatarView, LayoutHelper.createFrameMarginPx(40, 40, Gravity.TOP | Gravity.LEFT, dp(6), dp(4), 0, 0));

        android.widget.ImageView menuButton = new android.widget.ImageView(context);
        menuButton.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        menuButton.setImageResource(R.drawable.ic_ab_other);
        menuButton.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), PorterDuff.Mode.SRC_IN));
        menuButton.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.06f), 1));
        menuButton.setContentDescription(LocaleFormatter.getString(2131754837, null));
        menuButton.setOnClickListener((v) -> {
            if (delegate != null) {
                delegate.onOpenMenu(v);
            }
        });
        panel.addView(menuButton, LayoutHelper.createFrameMarginPx(40, 40, Gravity.TOP | Gravity.RIGHT, 0, topOffset + dp(3), dp(8), 0));

        // Kept so setMenuAvailable can hide or show it later.
        this.menuButton = menuButton;

        android.widget.TextView titleView = TextViewFactory.create(context, 1, 16);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        titleView.setText(dialogTitle);
        titleView.setIncludeFontPadding(false);
        profileView.addView(titleView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, dp(58), dp(7), dp(6), 0));

        android.widget.TextView statusView = new android.widget.TextView(context);
        statusView.setTextSize(1, 13);
        statusView.setSingleLine();
        statusView.setEllipsize(TextUtils.TruncateAt.END);
        statusView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        statusView.setText(dialogStatus);
        statusView.setIncludeFontPadding(false);
        profileView.addView(statusView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, dp(58), dp(26), dp(6), 0));

        FrameLayout searchContainer = new FrameLayout(context);
        final int searchPadH = dp(4);
        final int searchPadV = dp(4);
        searchContainer.setPadding(searchPadH, searchPadV, searchPadH, searchPadV);
        // Paints the pill inside the container's padding, with a radius of half its height, so the
        // visible shape is smaller than the container.
        searchContainer.setBackground(new Drawable() {
            private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            private final RectF rect = new RectF();
            @Override
            public void draw(Canvas canvas) {
                rect.set(getBounds());
                rect.inset(searchPadH, searchPadV);
                float r = rect.height() / 2f;
                paint.setColor(getThemedColor(Theme.key_dialogSearchBackground));
                canvas.drawRoundRect(rect, r, r, paint);
            }
            @Override
            public void setAlpha(int alpha) {}
            @Override
            public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
            @Override
            public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        });
        android.widget.ImageView searchIcon = new android.widget.ImageView(context);
        searchIcon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        searchIcon.setImageResource(R.drawable.outline_header_search);
        searchIcon.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteGrayText), PorterDuff.Mode.SRC_IN));
        searchContainer.addView(searchIcon, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 0, 0, 0));

        searchField = new EditText(context);
        searchField.setBackground(null);
        searchField.setPadding(0, 0, 0, 0);
        searchField.setTextSize(1, 15);
        searchField.setSingleLine();
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchField.setHint(LocaleFormatter.getString(2131745314, null));
        searchField.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        searchField.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(android.text.Editable s) {
                query = s.toString().trim().toLowerCase();
                if (query.startsWith("@")) {
                    query = query.substring(1);
                }
                scheduleServerSearch();
                update();
            }
        });
        searchContainer.addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 48, 0, 12, 0));
        // Margins subtract the padding, so the visible pill starts 12dp from the panel's left
        // edge.
        panel.addView(searchContainer, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP | Gravity.LEFT, dp(12) - searchPadH, topOffset + dp(56) - searchPadV, dp(8) - searchPadV, 0));

        listView = new RecyclerListView(context, resourcesProvider);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setPadding(0, dp(4), 0, dp(8));
        listView.setClipToPadding(false);
        listView.setVerticalScrollBarEnabled(false);
        // Change animations are off and removals are quick, so rows move smoothly when filtering
        // reorders the list.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        itemAnimator.setDelayAnimations(false);
        itemAnimator.setMoveInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        itemAnimator.setDurations(350);
        itemAnimator.setRemoveDuration(160);
        listView.setItemAnimator(itemAnimator);
        listView.setSelectorRadius(dp(16));
        listView.setSelectorDrawableColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.06f));
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // Reports the selection first, then resets filters. chosenIcon is cleared before the text,
        // so the rebuild from afterTextChanged sees no icon filter. A tag-only filter needs an
        // explicit update. Closing comes last.
        listView.setOnItemClickListener((view, position) -> {
            Item item = adapter.items.get(position);
            if (delegate != null) {
                delegate.onTopicSelected(item.getId());
            }
            boolean hadTag = chosenIcon != null;
            chosenIcon = null;
            if (searchField.length() > 0) {
                searchField.setText("");
            } else if (hadTag) {
                update();
            }
            searchField.clearFocus();
            close();
        });
        // Only topic rows pass on long presses; the leading whole-chat row and saved dialogs
        // return false.
        listView.setOnItemLongClickListener((view, position) -> {
            Item item = adapter.items.get(position);
            return item.topic != null && delegate != null && delegate.onTopicLongClick(item.topic, view);
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Starting a drag on the list hides the keyboard and drops focus from the search
                // field.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && searchField.hasFocus()) {
                    AndroidUtilities.hideKeyboard(searchField);
                    searchField.clearFocus();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateFades();
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null || lm.findLastVisibleItemPosition() < adapter.getItemCount() - 3) {
                    return;
                }
                if (saved) {
                    MessagesController.getInstance(currentAccount).getSavedMessagesController().loadDialogs(false);
                } else {
                    TopicsLoader topicsController = MessagesController.getInstance(currentAccount).topicsController;
                    if (!topicsController.endIsReached(-dialogId)) {
                        topicsController.loadTopics(-dialogId);
                    }
                }
            }
        });
        // The list starts 100dp below the status bar; applyTagsShown later moves this top margin.
        panel.addView(listView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, dp(8), topOffset + dp(100), dp(8), 0));

        // Returning 0 turns off the list selector tint on chips; TagButton draws its own chosen
        // state.
        tagsView = new RecyclerListView(context, resourcesProvider) {
            @Override
            public Integer getSelectorColor(int position) {
                return 0;
            }
        };
        tagsView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        tagsView.setPadding(dp(9), 0, dp(9), 0);
        tagsView.setClipToPadding(false);
        tagsView.setHorizontalScrollBarEnabled(false);
        tagsView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        DefaultItemAnimator tagsAnimatorItem = new DefaultItemAnimator();
        tagsAnimatorItem.setSupportsChangeAnimations(false);
        tagsAnimatorItem.setDelayAnimations(false);
        tagsAnimatorItem.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tagsAnimatorItem.setDurations(320);
        tagsView.setItemAnimator(tagsAnimatorItem);
        tagsAdapter = new TagsAdapter();
        tagsView.setAdapter(tagsAdapter);
        // Toggles the filter: tapping the chosen chip clears it, and any other chip replaces it.
        // The bounds check ignores clicks on positions that no longer exist.
        tagsView.setOnItemClickListener((view, position) -> {
            if (position < 0 || position >= iconGroups.size()) {
                return;
            }
            final String key = iconGroups.get(position).key;
            chosenIcon = key.equals(chosenIcon) ? null : key;
            // Only attached chips refresh here, with animation; others pick up the state when
            // bound.
            AndroidUtilities.forEachChild(tagsView, child -> {
                if (child instanceof TagButton) {
                    ((TagButton) child).updateChosen(true);
                }
            });
            update();
        });
        // Hidden until updateIconGroups finds groups to show, then applyTagsShown makes it
        // visible.
        tagsView.setVisibility(GONE);
        // Shares the list's top position; the list is pushed down by the strip's height while it
        // shows.
        panel.addView(tagsView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, TAGS_HEIGHT, Gravity.TOP | Gravity.LEFT, 0, topOffset + dp(100), 0, 0));

        int bg = getThemedColor(Theme.key_windowBackgroundWhite);
        final int fadeH = dp(16);
        final View topFadeView = new View(context);
        // Gradient from the panel background to transparent; updateFades sets its alpha from the
        // scroll offset.
        topFadeView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{bg, ColorUtils.setAlphaComponent(bg, 0)}));
        panel.addView(topFadeView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, fadeH, Gravity.TOP | Gravity.LEFT, 0, topOffset + dp(100), 0, 0));
        bottomFade = new View(context);
        bottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{bg, ColorUtils.setAlphaComponent(bg, 0)}));
        // Its height grows with the bottom inset in updateBottomInset.
        panel.addView(bottomFade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 24, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));
        topFade = topFadeView;
        updateFades();

        TLRPC.User caps = dialogId > 0 ? MessagesController.getInstance(currentAccount).getUser(dialogId) : null;
        // The new-topic button is offered only for ordinary forums. The chat's permission check
        // must pass, or, for a user dialog, UserObject.canCreateTopics must allow it. caps is null
        // for chat dialogs.
        boolean allowNew = !mono && !saved &&
                ((initChat != null && ChatObject.canUserDoAction(15, initChat)) || UserObject.canCreateTopics(caps));
        if (allowNew) {
            final FrameLayout island = new FrameLayout(context);
            android.graphics.drawable.GradientDrawable islandBg = new android.graphics.drawable.GradientDrawable();
            islandBg.setCornerRadius(dp(25));
            // Alpha 224 of 255 leaves the island slightly see-through over the list.
            islandBg.setColor(ColorUtils.setAlphaComponent(bg, 224));
            island.setBackground(islandBg);
            island.setElevation(dp(2));
            island.setPadding(dp(3), dp(3), dp(3), dp(3));

            android.widget.TextView newButton = TextViewFactory.create(context, 1, 14);
            newButton.setTypeface(AndroidUtilities.bold());
            newButton.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText));
            newButton.setText(LocaleFormatter.getString(2131747803, null));
            newButton.setGravity(Gravity.CENTER);
            newButton.setPadding(dp(20), 0, dp(22), 0);
            newButton.setCompoundDrawablePadding(dp(8));
            android.graphics.drawable.Drawable plus = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.filled_topic_new_24).mutate();
            plus.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_featuredStickers_buttonText), PorterDuff.Mode.SRC_IN));
            newButton.setCompoundDrawablesWithIntrinsicBounds(plus, null, null, null);
            newButton.setBackground(Theme.createRoundRectDrawable(dp(22), getThemedColor(Theme.key_featuredStickers_addButton)));
            ScaleStateListAnimator.apply(newButton);
            // Closes the panel before handing off to the delegate.
            newButton.setOnClickListener((v) -> {
                close();
                if (delegate != null) {
                    delegate.onNewTopic();
                }
            });
            island.addView(newButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 44));
            panel.addView(island, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 50, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 8));
            newTopicIsland = island;
        }

        panel.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));

        // Starts fully closed: the panel is translated off-screen and the view is GONE.
        setProgress(0f);
    }

    private android.widget.ImageView menuButton;
    /**
     * Drives progress for open, close and settle; animateTo replaces it each time.
     */
    private ValueAnimator animator;
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint previewPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint counterPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Preview text built by getPreview, stored under its packed key.
     */
    private final HashMap<Long, CharSequence> previews = new HashMap<>();

    /**
     * True from ACTION_DOWN until ACTION_UP or CANCEL, so the view stays visible while a gesture
     * is in progress even at progress 0.
     */
    private boolean touching;
    /**
     * Progress when the current drag began; the drag offset is applied relative to it.
     */
    private float dragStartProgress;

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /**
     * Pops chips in from 0.6 scale and zero alpha when the panel opens from closed. It is skipped
     * while the strip is hidden or its show/hide animation runs, since applyTagsShown drives
     * applyTagsPop itself then.
     */
    private void animateTagsPop() {
        if (tagsPopAnimator != null) {
            tagsPopAnimator.cancel();
        }
        if (!tagsVisible || tagsAnimator != null) {
            return;
        }
        applyTagsPop(0f);
        tagsPopAnimator = ValueAnimator.ofFloat(0f, 1f);
        tagsPopAnimator.addUpdateListener(animation -> applyTagsPop((float) animation.getAnimatedValue()));
        tagsPopAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The identity check stops a cancelled earlier animator from clearing a newer one.
                // applyTagsPop(1f) still runs after cancel, so chips end at full size.
                if (tagsPopAnimator == animation) {
                    tagsPopAnimator = null;
                }
                applyTagsPop(1f);
            }
        });
        tagsPopAnimator.setDuration(320);
        tagsPopAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tagsPopAnimator.start();
    }

    /**
     * At shown 0.5, each attached chip gets scale 0.8 and alpha 0.5. Only children laid out right
     * now are touched.
     */
    private void applyTagsPop(float shown) {
        for (int i = 0, count = tagsView.getChildCount(); i < count; i++) {
            View child = tagsView.getChildAt(i);
            float s = AndroidUtilities.lerp(TAGS_POP_MIN_SCALE, 1f, shown);
            child.setScaleX(s);
            child.setScaleY(s);
            child.setAlpha(shown);
        }
    }

    /**
     * Animates from the current tagsShown, not from an end value, so reversing halfway continues
     * smoothly; hiding at 0.7 runs 0.7 to 0.
     */
    private void setTagsShown(boolean shown) {
        if (tagsVisible == shown) {
            return;
        }
        tagsVisible = shown;
        if (tagsAnimator != null) {
            tagsAnimator.cancel();
            tagsAnimator = null;
        }
        tagsAnimator = ValueAnimator.ofFloat(tagsShown, shown ? 1f : 0f);
        tagsAnimator.addUpdateListener(animation -> applyTagsShown((float) animation.getAnimatedValue()));
        tagsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (tagsAnimator == animation) {
                    tagsAnimator = null;
                }
            }
        });
        tagsAnimator.setDuration(320);
        tagsAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tagsAnimator.start();
    }

    /**
     * At shown 0.5, the list and top fade drop 18dp and the strip sits 4dp above its rest place.
     * At 0, the strip is GONE and the list starts at status bar plus 100dp.
     */
    private void applyTagsShown(float shown) {
        tagsShown = shown;
        tagsView.setVisibility(shown > 0f ? VISIBLE : GONE);
        tagsView.setAlpha(shown);
        tagsView.setTranslationY((1f - shown) * -dp(8));
        applyTagsPop(shown);
        int base = AndroidUtilities.statusBarHeight + dp(100);
        // Margins are changed on the existing params; panel.requestLayout below applies them.
        final int listTop = base + (int) (dp(TAGS_HEIGHT) * shown);
        ((LayoutParams) listView.getLayoutParams()).topMargin = listTop;
        if (topFade != null) {
            ((LayoutParams) topFade.getLayoutParams()).topMargin = listTop;
        }
        panel.requestLayout();
    }

    /**
     * In mono chats, rows are told apart by the peer in from_id, not the topic id.
     */
    private long getTopicId(TLRPC.TL_forumTopic topic) {
        return mono ? org.telegram.messenger.DialogObject.getPeerDialogId(topic.from_id) : topic.id;
    }

    /**
     * With a filter set, the leading whole-chat row has no topic and always fails.
     */
    private boolean matchesIcon(Item item) {
        if (chosenIcon == null) {
            return true;
        }
        TLRPC.TL_forumTopic topic = item.topic;
        return topic != null && chosenIcon.equals(getIconKey(topic));
    }

    /**
     * Builds the grouping key: emoji id 42 gives "e42"; with no emoji, color 7 gives "c7". Topic
     * 1, mono and saved return null, so they never join a group.
     */
    private String getIconKey(TLRPC.TL_forumTopic topic) {
        if (topic == null || mono || saved || topic.id == 1) {
            return null;
        }
        return topic.icon_emoji_id != 0 ? "e" + topic.icon_emoji_id : "c" + topic.icon_color;
    }

    /**
     * Turns groups into chips. Only groups with at least 2 topics are kept, and chips show only if
     * at least 2 such groups remain. LinkedHashMap keeps the order groups first appear, and the
     * stable sort keeps it for equal counts.
     */
    private void updateIconGroups(ArrayList<TLRPC.TL_forumTopic> topics) {
        LinkedHashMap<String, IconGroup> map = new LinkedHashMap<>();
        if (topics != null) {
            boolean enabled = BuildFlags.enabled;
        }
        ArrayList<IconGroup> fresh = new ArrayList<>();
        for (IconGroup g : map.values()) {
            if (g.count >= 2) {
                fresh.add(g);
            }
        }
        if (fresh.size() < 2) {
            fresh.clear();
        }
        // Sorts by count, largest first: counts 2, 5, 3 become 5, 3, 2.
        Collections.sort(fresh, (g1, g2) -> Integer.compare(g2.count, g1.count));
        boolean stillPresent = false;
        for (IconGroup g : fresh) {
            if (g.key.equals(chosenIcon)) {
                stillPresent = true;
                break;
            }
        }
        // A chosen key with no group left is cleared, so the list is not filtered by a chip that
        // cannot be seen.
        if (!stillPresent) {
            chosenIcon = null;
        }
        final ArrayList<IconGroup> old = new ArrayList<>(iconGroups);
        iconGroups.clear();
        iconGroups.addAll(fresh);
        // Uses a full reset when either list is empty or the strip is hidden, since nothing
        // visible would animate. Otherwise DiffUtil matches groups by key and treats a changed
        // count as changed content.
        if (old.isEmpty() || fresh.isEmpty() || tagsShown <= 0f) {
            tagsAdapter.notifyDataSetChanged();
        } else {
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() { return old.size(); }
                @Override
                public int getNewListSize() { return fresh.size(); }
                @Override
                public boolean areItemsTheSame(int oldPos, int newPos) {
                    return old.get(oldPos).key.equals(fresh.get(newPos).key);
                }
                @Override
                public boolean areContentsTheSame(int oldPos, int newPos) {
                    return old.get(oldPos).count == fresh.get(newPos).count;
                }
            }).dispatchUpdatesTo(tagsAdapter);
        }
        setTagsShown(!iconGroups.isEmpty());
    }

    /**
     * Posted after each rebuild, so a first page whose end is already within 3 rows of view asks
     * for more. Skipped for saved dialogs and while closed.
     */
    private void checkLoadMore() {
        if (saved || progress <= 0f) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) listView.getLayoutManager();
        if (lm == null || lm.findLastVisibleItemPosition() < adapter.getItemCount() - 3) {
            return;
        }
        TopicsLoader topicsController = MessagesController.getInstance(currentAccount).topicsController;
        if (!topicsController.endIsReached(-dialogId)) {
            topicsController.loadTopics(-dialogId);
        }
    }

    /**
     * Clears old server results at once, so the rebuild that follows shows only local matches. No
     * request is made for saved, mono or an empty query.
     */
    private void scheduleServerSearch() {
        cancelServerSearch();
        serverResults.clear();
        if (saved || mono || TextUtils.isEmpty(query)) {
            return;
        }
        final String search = query;
        // Waits 350ms; typing again cancels the wait through cancelServerSearch.
        AndroidUtilities.runOnUIThreadDelayed(350, serverSearch = () -> {
            serverSearch = null;
            TopicsController topicsController = MessagesController.getInstance(currentAccount).topicsController;
            final long chatId = -dialogId;
            Utilities.Callback<ArrayList<TLRPC.TL_forumTopic>> onResult = result -> {
                serverSearchReqId = 0;
                // Drops results for an older query, such as a response for "ne" that arrives after
                // the user typed "new".
                if (!search.equals(query)) {
                    return;
                }
                serverResults.clear();
                serverResults.addAll(result);
                update();
            };
            TL_forum.TL_messages_getForumTopics req = new TL_forum.TL_messages_getForumTopics();
            // -chatId equals dialogId, so the request targets this chat.
            req.peer = topicsController.getMessagesController().getInputPeer(-chatId);
            req.q = search;
            // Asks for at most 50 matching topics.
            req.limit = 50;
            serverSearchReqId = topicsController.getConnectionsManager().sendRequest(req,
                    (response, error) -> topicsController.processSearchResponse(chatId, onResult, response, error));
        });
    }

    /**
     * Cancels both steps: the pending delayed runnable and any request already sent.
     */
    private void cancelServerSearch() {
        if (serverSearch != null) {
            AndroidUtilities.cancelRunOnUIThread(serverSearch);
            serverSearch = null;
        }
        if (serverSearchReqId != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(serverSearchReqId, true);
            serverSearchReqId = 0;
        }
    }

    /**
     * Case-insensitive substring check; query is already lowercase, so only the title needs
     * lowering.
     */
    private boolean titleMatches(Item item) {
        return getItemTitle(item).toLowerCase().contains(query);
    }

    /**
     * Rebuilds before animating, so the list is current when it comes into view.
     */
    public void open() {
        update();
        animateTo(1f, 0);
    }

    /**
     * Also hides the keyboard, since the search field may hold focus.
     */
    public void close() {
        animateTo(0f, 0);
        AndroidUtilities.hideKeyboard(searchField);
    }

    /**
     * Any progress above 0 counts as open, including partway through a drag or animation.
     */
    public boolean isOpen() {
        return progress > 0f;
    }

    /**
     * Tells the host to leave gestures to this view while it is open or a touch is still in
     * progress.
     */
    public boolean holdsGesture() {
        return progress > 0f || touching;
    }

    public void setMenuAvailable(boolean available) {
        if (menuButton != null) {
            menuButton.setVisibility(available ? VISIBLE : GONE);
        }
    }

    /**
     * Rebinds every row, because the selected flag is worked out in TopicRow.set.
     */
    public void setCurrentTopic(long topicId) {
        this.currentTopicId = topicId;
        adapter.notifyDataSetChanged();
    }

    public float getProgress() {
        return progress;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    /**
     * Clamps to 0..1 and places the panel by translation: width 900px at 0.25 gives 675px. The
     * view goes GONE when closed unless a touch is active. Chips pop only when moving away from
     * fully closed.
     */
    public void setProgress(float value) {
        final boolean wasClosed = progress <= 0f;
        progress = Utilities.clamp01(value);
        if (wasClosed && value > 0f && tagsView != null) {
            animateTagsPop();
        }
        panel.setTranslationX((1f - progress) * getPanelWidth());
        setVisibility(progress > 0 || touching ? VISIBLE : GONE);
        invalidate();
        if (delegate != null) {
            delegate.onProgressChanged(progress);
        }
    }

    /**
     * Used before a drag takes over, so an ongoing animation stops overwriting progress.
     */
    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Fast flings shorten the animation. A panel 864px wide going from 0.6 to 1 covers 345.6px; at
     * 2000px/s that is 345.6ms, capped at 320. At 5000px/s it is 138ms, raised to 150. Slower
     * velocities use 320ms.
     */
    private void animateTo(float to, float velocityPx) {
        cancelAnimation();
        // Even with no distance to cover, setProgress still runs, which refreshes visibility and
        // notifies the delegate.
        if (progress == to) {
            setProgress(to);
            return;
        }
        animator = ValueAnimator.ofFloat(progress, to);
        animator.addUpdateListener(animation -> setProgress((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (TopicsSidePanel.this.animator == animation) {
                    TopicsSidePanel.this.animator = null;
                }
            }
        });
        float distance = Math.abs(to - progress) * getPanelWidth();
        long duration;
        float midVelocity = dp(300);
        if (Math.abs(velocityPx) > midVelocity) {
            duration = (long) Math.max(150, Math.min(320, distance / Math.abs(velocityPx) * 1000f * 2f));
        } else {
            duration = 320;
        }
        animator.setDuration(duration);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.start();
    }

    /**
     * A fling faster than 300dp per second decides the direction, and negative x velocity means
     * open because the panel sits on the right. Slower releases open past the halfway point: 0.6
     * opens, 0.4 closes.
     */
    public void settle(float velocityPx) {
        final float midVelocity = dp(300);
        boolean open;
        if (Math.abs(velocityPx) > midVelocity) {
            open = velocityPx < 0;
        } else {
            open = progress > 0.5f;
        }
        if (open) {
            update();
        }
        // The release velocity is passed on, so the animation can match the finger's speed.
        animateTo(open ? 1f : 0f, velocityPx);
        if (!open) {
            AndroidUtilities.hideKeyboard(searchField);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        NotificationCenter.getInstance(currentAccount).addObserver(NotificationCenter.topicsDidLoaded, this);
        NotificationCenter.getInstance(currentAccount).addObserver(NotificationCenter.updateInterfaces, this);
        NotificationCenter.getInstance(currentAccount).addObserver(NotificationCenter.savedMessagesDialogsUpdate, this);
        NotificationCenter.getGlobalInstance().addObserver(NotificationCenter.emojiLoaded, this);
        update();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance(currentAccount).removeObserver(NotificationCenter.topicsDidLoaded, this);
        NotificationCenter.getInstance(currentAccount).removeObserver(NotificationCenter.updateInterfaces, this);
        NotificationCenter.getInstance(currentAccount).removeObserver(NotificationCenter.savedMessagesDialogsUpdate, this);
        NotificationCenter.getGlobalInstance().removeObserver(NotificationCenter.emojiLoaded, this);
        cancelServerSearch();
        if (animator != null) {
            animator.end();
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.topicsDidLoaded) {
            if (((long) args[0]) == -dialogId) {
                update();
            }
        } else if (id == NotificationCenter.updateInterfaces || (id == NotificationCenter.savedMessagesDialogsUpdate && saved)) {
            update();
        } else if (id == NotificationCenter.emojiLoaded) {
            AndroidUtilities.forEachChild(listView, v -> v.invalidate());
        }
    }

    /**
     * Skips rebuilds while the panel is hidden and closed, except when the list is still empty, so
     * the first attach fills it.
     */
    private void update() {
        if (getVisibility() == VISIBLE || progress > 0f || adapter.getItemCount() <= 0) {
            adapter.update();
            // Posted so the load-more check runs after the list has laid out the new rows.
            listView.post(this::checkLoadMore);
        }
    }

    /**
     * Full width of the panel view, including the right inset it pads for.
     */
    private int getPanelWidth() {
        return contentWidth + rightInset;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        dimPaint.setColor(Theme.multAlpha(0x29000000, progress));
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        if (delegate != null && progress > 0f) {
            delegate.drawOverDim(canvas);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            setVisibility(progress > 0 ? VISIBLE : GONE);
        }
        return handled;
    }

    /**
     * Gesture start point. Once a drag begins, downX moves to the crossing point, so progress
     * changes smoothly from there.
     */
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean tracking;
    private VelocityTracker velocityTracker;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
            tracking = true;
            dragStartProgress = progress;
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && tracking) {
            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                dragging = true;
                downX = event.getX();
                return true;
            }
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (progress <= 0f) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                dragStartProgress = progress;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    downX = event.getX();
                    dragStartProgress = progress;
                }
                if (dragging) {
                    // Stops any open/close animation so the finger controls progress directly.
                    cancelAnimation();
                    setProgress(dragStartProgress - (event.getX() - downX) / contentWidth);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    settle(velocityTracker.getXVelocity());
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() < getWidth() - getPanelWidth() * progress) {
                    close();
                }
                dragging = false;
                tracking = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateRightInset();
        updateContentWidth(MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        updateBottomInset();
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Fits the panel between 200dp and PANEL_WIDTH. At 3x density, width 1080 with no inset or
     * reserve gives 864px. Width 700 with a 200px reserve gives 500, raised to 600. Rows rebind
     * because their text widths depend on it.
     */
    private void updateContentWidth(int width) {
        int reserve = delegate != null ? delegate.getButtonReserve() : 0;
        final int desired = Math.max(dp(200), Math.min(dp(PANEL_WIDTH), width - rightInset - reserve));
        if (desired == contentWidth) {
            return;
        }
        contentWidth = desired;
        panel.getLayoutParams().width = getPanelWidth();
        panel.setTranslationX((1f - progress) * getPanelWidth());
        adapter.notifyDataSetChanged();
    }

    /**
     * Widens and pads the panel by the inset, then recomputes translation so a closed panel stays
     * fully off-screen.
     */
    private void updateRightInset() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        int right = insets != null ? AndroidUtilities.getSystemInsets(insets, false).right : 0;
        if (right == rightInset) {
            return;
        }
        rightInset = right;
        panel.getLayoutParams().width = getPanelWidth();
        panel.setPadding(0, 0, right, 0);
        panel.setTranslationX((1f - progress) * getPanelWidth());
    }

    /**
     * With the new-topic island, the list gets 66dp of extra bottom padding plus the inset, so the
     * last row can scroll above the island. Without it, 8dp is enough.
     */
    private void updateBottomInset() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        int bottom = insets != null ? insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom : 0;
        if (bottom == bottomInset) {
            return;
        }
        bottomInset = bottom;
        if (newTopicIsland != null) {
            ((LayoutParams) newTopicIsland.getLayoutParams()).bottomMargin = dp(8) + bottom;
            bottomFade.getLayoutParams().height = dp(64) + bottom;
            listView.setPadding(0, dp(4), 0, dp(66) + bottom);
        } else {
            bottomFade.getLayoutParams().height = dp(24) + bottom;
            listView.setPadding(0, dp(4), 0, dp(8) + bottom);
        }
        panel.requestLayout();
    }

    /**
     * The top fade reaches full strength after 16dp of scroll: a 24px offset at 3x gives 0.5. The
     * bottom fade stays opaque when the island covers the list's bottom.
     */
    private void updateFades() {
        if (topFade == null || bottomFade == null) {
            return;
        }
        topFade.setAlpha(Utilities.clamp((float) listView.computeVerticalScrollOffset() / dp(16), 1f, 0f));
        if (newTopicIsland != null) {
            bottomFade.setAlpha(1f);
            return;
        }
        // Pixels still left to scroll below the view; 0 at the end of the list hides the fade.
        final int bottomDistance = listView.computeVerticalScrollRange() - listView.computeVerticalScrollOffset() - listView.computeVerticalScrollExtent();
        bottomFade.setAlpha(Utilities.clamp((float) bottomDistance / dp(16), 1f, 0f));
    }

    /**
     * Draws most of the row by hand. Only the icon is a child view; the text, status icons,
     * counter and divider come from layouts built in set and painted in onDraw. As an
     * ItemOptions.ScrimView it can be drawn above a scrim.
     */
    public class TopicRow extends FrameLayout implements ItemOptions.ScrimView {
        private final BackupImageView iconView;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private StaticLayout titleLayout;
        private StaticLayout previewLayout;
        private StaticLayout timeLayout;
        private Drawable pinDrawable;
        private Drawable muteDrawable;

        private TLRPC.TL_forumTopic topic;
        private String counter;
        private boolean selected;
        private boolean divider;
        private boolean muted;
        private boolean pinned;

        public TopicRow(Context context) {
            super(context);
            setWillNotDraw(false);

            iconView = new BackupImageView(context);
            addView(iconView, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.TOP, 12, 10, 0f, 0));
        }

        /**
         * Height follows the preview. At 3x, a 60px one-line preview (under 72px) gives 102 + 60 +
         * 30 = 192px; a 120px two-line preview gives 102 + 120 + 18 = 240px. 48dp is the minimum.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int previewHeight = previewLayout != null && previewLayout.getText().length() > 0 ? previewLayout.getHeight() : 0;
            int normalHeight = dp(34) + previewHeight + dp(previewHeight > dp(24) ? 6 : 10);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(dp(48), normalHeight), MeasureSpec.EXACTLY));
        }

        /**
         * onDraw fills an opaque background only while translated, so a redraw is needed whenever
         * translation switches between zero and non-zero.
         */
        @Override
        public void setTranslationY(float translationY) {
            if ((getTranslationY() != 0f) != (translationY != 0f)) {
                invalidate();
            }
            super.setTranslationY(translationY);
        }

        /**
         * Rows are recycled, so icon state, scale, radius and color filter are reset before one of
         * three branches fills them: a saved dialog, the whole-chat row (no topic), or a topic.
         */
        public void set(Item item, boolean divider) {
            topic = item.topic;
            this.divider = divider;
            MessagesController messages = MessagesController.getInstance(currentAccount);

            iconView.setAnimatedEmojiDrawable(null);
            iconView.clearImage();
            iconView.setScaleX(1f);
            iconView.setScaleY(1f);
            iconView.setRoundRadius(0);
            final int tint = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
            iconView.setColorFilter(null);

            CharSequence name;
            TLRPC.Message message;
            int unread = 0;

            if (item.savedDialog != null) {
                SavedDialog sd = item.savedDialog;
                name = getSavedDialogTitle(sd.dialogId);
                message = sd.message != null ? sd.message.messageOwner : null;
                unread = (int) sd.unreadCount;
                muted = false;
                pinned = sd.pinned;

                final AvatarDrawable avatarDrawable = new AvatarDrawable();
                iconView.setRoundRadius(dp(10));
                // Two dialog ids get built-in avatar types instead of a peer picture; other peers
                // use their own avatar.
                if (sd.dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                    avatarDrawable.setAvatarType(22);
                    avatarDrawable.setScaleSize(0.38f);
                    iconView.setImageDrawable(avatarDrawable);
                } else if (sd.dialogId == 2666000L) {
                    avatarDrawable.setAvatarType(21);
                    avatarDrawable.setScaleSize(0.38f);
                    iconView.setImageDrawable(avatarDrawable);
                } else {
                    TLObject peer = sd.dialogId > 0 ? messages.getUser(sd.dialogId) : messages.getChat(-sd.dialogId);
                    avatarDrawable.setInfo(currentAccount, peer);
                    iconView.setForUserOrChat(peer, avatarDrawable);
                }
            } else if (topic == null) {
                name = LocaleFormatter.getString(2131743257, null);
                if (saved) {
                    final AvatarDrawable avatarDrawable = new AvatarDrawable();
                    avatarDrawable.setAvatarType(1);
                    avatarDrawable.setScaleSize(0.38f);
                    iconView.setRoundRadius(dp(10));
                    iconView.setImageDrawable(avatarDrawable);
                } else {
                    iconView.setImageResource(R.drawable.other_chats);
                    iconView.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
                }
                ArrayList<MessageObject> messages2 = messages.dialogMessages.get(dialogId);
                // Uses the first entry of the dialog's cached message list as the last message.
                message = messages2 != null && !messages2.isEmpty() ? messages2.get(0).messageOwner : null;
                TLRPC.Dialog dialog = messages.dialogsDict.get(dialogId);
                unread = dialog != null ? dialog.unread_count : 0;
                muted = messages.isDialogMuted(dialogId, 0, null);
                pinned = false;
            } else {
                name = topic.title;
                message = topic.topMessage;
                unread = topic.unread_count;
                muted = messages.isDialogMuted(dialogId, topic.id, null);
                pinned = topic.pinned;
                // In mono chats, the peer's avatar and name replace the topic's own icon and
                // title.
                if (mono) {
                    long peerId = org.telegram.messenger.DialogObject.getPeerDialogId(topic.from_id);
                    TLObject peer = peerId > 0 ? messages.getUser(peerId) : messages.getChat(-peerId);
                    final AvatarDrawable avatarDrawable = new AvatarDrawable();
                    avatarDrawable.setInfo(currentAccount, peer);
                    iconView.setRoundRadius(dp(10));
                    iconView.setForUserOrChat(peer, avatarDrawable);
                    if (peer instanceof TLRPC.User) {
                        name = UserObject.getUserName((TLRPC.User) peer);
                    } else if (peer instanceof TLRPC.Chat) {
                        name = ((TLRPC.Chat) peer).title;
                    }
                } else if (topic.id == 1) {
                    iconView.setImageResource(R.drawable.forum_other);
                    iconView.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
                } else if (topic.icon_emoji_id != 0) {
                    iconView.setAnimatedEmojiDrawable(AnimatedEmojiDrawable.make(currentAccount, 3, topic.icon_emoji_id));
                } else {
                    iconView.setImageDrawable(ForumUtilities.createTopicDrawable(topic, false));
                }
            }

            // Selection compares ids, so the whole-chat row, with id 0, is selected when
            // currentTopicId is 0.
            selected = item.getId() == currentTopicId;
            // Caps the badge text: 1500 unread shows "999+", and 0 shows no badge.
            counter = unread > 0 ? (unread > 999 ? "999+" : String.valueOf(unread)) : null;

            titlePaint.setColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            timePaint.setColor(tint);
            previewPaint.setColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.6f));

            // Title width leaves room for the icon, time, gap and status icons. At 3x,
            // contentWidth 864, a 90px time and muted only: 744 − 78 − 90 − 18 − 54 = 504px.
            int textWidth = contentWidth - dp(40);
            String time = message != null ? LocaleFormatter.formatDialogDate(message.date) : "";
            timeLayout = new StaticLayout(time, timePaint, (int) Math.ceil(timePaint.measureText(time)), Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
            int titleWidth = textWidth - dp(26) - timeLayout.getWidth() - dp(6) - (muted ? dp(18) : 0) - (pinned ? dp(19) : 0);

            CharSequence title = name != null ? name.toString().replace('\n', ' ') : "";
            // Sender names are prefixed only in ordinary forums, not in mono or saved mode.
            CharSequence previewText = getPreview(message, !mono && !saved);
            // A title match highlights the title. Failing that, a username match swaps the preview
            // for the highlighted "@username".
            if (!TextUtils.isEmpty(query)) {
                if (titleMatches(item)) {
                    SpannableStringBuilder result = AndroidUtilities.highlightText(title, query, resourcesProvider);
                    if (result != null) {
                        title = result;
                    }
                } else if (usernameMatches(item)) {
                    SpannableStringBuilder result = AndroidUtilities.highlightText('@' + getItemUsername(item), query, resourcesProvider);
                    if (result != null) {
                        previewText = result;
                    }
                }
            }

            CharSequence emojiTitle = org.telegram.messenger.Emoji.replaceEmoji(title, titlePaint.getFontMetricsInt(), false, null, 0);
            // The title is ellipsized to one line first. Widths are clamped to at least 1, since
            // StaticLayout rejects negative widths.
            CharSequence titleText = TextUtils.ellipsize(emojiTitle, titlePaint, Math.max(0, titleWidth), TextUtils.TruncateAt.END);
            titleLayout = new StaticLayout(titleText, titlePaint, Math.max(1, titleWidth), Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);

            int previewWidth = textWidth;
            // Makes room for the unread pill on the preview's first line.
            if (counter != null) {
                int counterWidth = (int) counterPaint.measureText(counter);
                previewWidth -= dp(22) + counterWidth;
            }
            // The preview is capped at two lines, ellipsized at the end.
            previewLayout = StaticLayoutEx.createStaticLayout(previewText, previewPaint, Math.max(1, previewWidth), Layout.Alignment.ALIGN_NORMAL, 1f, dp(1), false, TextUtils.TruncateAt.END, Math.max(1, previewWidth), 2);

            // Drawables are loaded on first use and mutated, so the tint set in onDraw does not
            // affect other users of the same resource.
            if (muted && muteDrawable == null) {
                muteDrawable = ContextCompat.getDrawable(getContext(), R.drawable.msg_mute).mutate();
            }
            if (pinned && pinDrawable == null) {
                pinDrawable = ContextCompat.getDrawable(getContext(), R.drawable.msg_pin).mutate();
            }

            // Layout is requested because onMeasure's height depends on the new preview.
            requestLayout();
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (getTranslationY() != 0f) {
                paint.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
            if (selected) {
                paint.setColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.06f));
                AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
                canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(16), dp(16), paint);
            }
            int left = dp(12);
            int right = getWidth() - dp(12);

            if (titleLayout != null) {
                canvas.save();
                // Centres the title in the 20dp band that starts 10dp down, matching the icon's
                // position.
                canvas.translate(left + dp(26), dp(10) + (dp(20) - titleLayout.getHeight()) / 2f);
                titleLayout.draw(canvas);
                canvas.restore();
            }

            // Places time, pin and mute from right to left, moving rightEdge past each one drawn.
            float rightEdge = right;
            if (timeLayout != null) {
                float x = rightEdge - timeLayout.getWidth();
                canvas.save();
                canvas.translate(x, dp(10) + (dp(20) - timeLayout.getHeight()) / 2f);
                timeLayout.draw(canvas);
                canvas.restore();
                rightEdge = x - dp(6);
            }
            int statusTint = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
            if (pinned && pinDrawable != null) {
                pinDrawable.setColorFilter(new PorterDuffColorFilter(statusTint, PorterDuff.Mode.SRC_IN));
                int s = dp(13);
                pinDrawable.setBounds((int) rightEdge - s, dp(14), (int) rightEdge, dp(14) + s);
                pinDrawable.draw(canvas);
                rightEdge -= s + dp(6);
            }
            if (muted && muteDrawable != null) {
                muteDrawable.setColorFilter(new PorterDuffColorFilter(statusTint, PorterDuff.Mode.SRC_IN));
                int s = dp(12);
                muteDrawable.setBounds((int) rightEdge - s, dp(14), (int) rightEdge, dp(14) + s);
                muteDrawable.draw(canvas);
            }

            if (previewLayout != null) {
                canvas.save();
                canvas.translate(left, dp(34));
                previewLayout.draw(canvas);
                canvas.restore();
            }

            // The badge is a pill at least 23dp wide, spanning 34dp to 57dp down, with the text
            // centred on its baseline.
            if (counter != null) {
                float w = Math.max(dp(23), counterPaint.measureText(counter) + dp(14));
                paint.setColor(getThemedColor(muted ? Theme.key_chats_unreadCounterMuted : Theme.key_chats_unreadCounter));
                AndroidUtilities.rectTmp.set(right - w, dp(34), right, dp(57));
                canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(11.5f), dp(11.5f), paint);
                counterPaint.setColor(getThemedColor(Theme.key_chats_unreadCounterText));
                canvas.drawText(counter, AndroidUtilities.rectTmp.centerX() - counterPaint.measureText(counter) / 2f, AndroidUtilities.rectTmp.centerY() - (counterPaint.ascent() + counterPaint.descent()) / 2f, counterPaint);
            }

            // The divider is hidden on the selected row, whose highlight already marks it off.
            if (divider && !selected) {
                paint.setColor(Theme.getColor(Theme.key_divider, resourcesProvider));
                canvas.drawRect(left, getHeight() - 1, right, getHeight(), paint);
            }
        }

        @Override
        public void drawScrim(Canvas canvas, float alpha) {
            paint.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
            AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(16), dp(16), paint);
            draw(canvas);
        }
    }

    /**
     * Holds the rows in order: the optional whole-chat row, then matching topics or saved dialogs,
     * then server-only hits.
     */
    public class Adapter extends RecyclerListView.SelectionAdapter {
        final ArrayList<Item> items = new ArrayList<>();
        /**
         * Query from the last rebuild. It starts null, so the first rebuild never animates.
         */
        private String lastQuery;

        private Adapter() {}

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TopicRow row = new TopicRow(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, -2));
            return new RecyclerListView.Holder(row);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every row but the last gets a divider.
            Item item = items.get(position);
            ((TopicRow) holder.itemView).set(item, position < items.size() - 1);
        }

        /**
         * Rows are matched by getId so moves animate. Contents never count as equal, so every kept
         * row rebinds and picks up new text or counts.
         */
        private void dispatch(final ArrayList<Item> old, boolean animated) {
            if (!animated) {
                notifyDataSetChanged();
                return;
            }
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return old.size();
                }

                @Override
                public int getNewListSize() {
                    return items.size();
                }

                @Override
                public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    return old.get(oldPosition).getId() == items.get(newPosition).getId();
                }

                @Override
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    return false;
                }
            }).dispatchUpdatesTo(this);
        }

        /**
         * Animates only when the query is unchanged, the panel is open and the previous list was
         * not empty. A new query or a first fill resets the list without animation.
         */
        public void update() {
            final boolean animate = TextUtils.equals(lastQuery, query) && progress > 0f && !items.isEmpty();
            lastQuery = query;
            final ArrayList<Item> old = new ArrayList<>(items);
            items.clear();

            ArrayList<TLRPC.TL_forumTopic> topics = saved ? null : MessagesController.getInstance(currentAccount).topicsController.getTopics(-dialogId);
            if (!saved) {
                // Icon groups are refreshed before filtering, so a chosen key that has disappeared
                // is cleared first.
                updateIconGroups(topics);
            }

            // The whole-chat row appears only when neither text nor icon filter is active.
            if (TextUtils.isEmpty(query) && chosenIcon == null) {
                items.add(new Item());
            }

            if (saved) {
                ArrayList<SavedDialog> dialogs = MessagesController.getInstance(currentAccount).getSavedMessagesController().allDialogs;
                for (int i = 0, count = dialogs.size(); i < count; i++) {
                    Item item = new Item();
                    item.savedDialog = dialogs.get(i);
                    if (matchesQuery(item)) {
                        items.add(item);
                    }
                }
                dispatch(old, animate);
                return;
            }

            // Ids already shown from local topics; server results with the same id are skipped.
            HashSet<Long> seen = new HashSet<>();
            if (topics != null) {
                for (int i = 0, count = topics.size(); i < count; i++) {
                    TLRPC.TL_forumTopic topicData = topics.get(i);
                    Item item = new Item();
                    item.topic = topicData;
                    if (matchesQuery(item) && matchesIcon(item)) {
                        items.add(item);
                        seen.add(item.getId());
                    }
                }
            }

            // Server hits already matched on the server, so only the icon filter is applied to
            // them.
            if (!TextUtils.isEmpty(query)) {
                for (int i = 0, count = serverResults.size(); i < count; i++) {
                    TLRPC.TL_forumTopic topic = serverResults.get(i);
                    Item item = new Item();
                    item.topic = topic;
                    if (matchesIcon(item) && seen.add(item.getId())) {
                        items.add(item);
                    }
                }
            }

            dispatch(old, animate);
        }
    }

    /**
     * With an empty query, every item matches.
     */
    private boolean matchesQuery(Item item) {
        return TextUtils.isEmpty(query) || titleMatches(item) || usernameMatches(item);
    }

    private boolean usernameMatches(Item item) {
        String username = getItemUsername(item);
        return username != null && username.toLowerCase().contains(query);
    }

    /**
     * Only saved dialogs and mono topics have a peer; ordinary topics return null. Ids of 0 or
     * more are looked up as users.
     */
    private TLObject getItemPeer(Item item) {
        MessagesController messages = MessagesController.getInstance(currentAccount);
        long id;
        if (item.savedDialog != null) {
            id = item.savedDialog.dialogId;
        } else if (item.topic != null && mono) {
            id = org.telegram.messenger.DialogObject.getPeerDialogId(item.topic.from_id);
        } else {
            return null;
        }
        return id >= 0 ? messages.getUser(id) : messages.getChat(-id);
    }

    /**
     * Peer names come first and the topic title is the fallback, so mono rows are searched by peer
     * name.
     */
    private String getItemTitle(Item item) {
        if (item.savedDialog != null) {
            CharSequence title = getSavedDialogTitle(item.savedDialog.dialogId);
            return title != null ? title.toString() : "";
        }
        TLObject peer = getItemPeer(item);
        if (peer instanceof TLRPC.User) {
            return UserObject.getUserName((TLRPC.User) peer);
        }
        if (peer instanceof TLRPC.Chat) {
            return ((TLRPC.Chat) peer).title;
        }
        return item.topic != null && item.topic.title != null ? item.topic.title : "";
    }

    /**
     * Returns the peer's public username, or null for ordinary topics without a peer.
     */
    private String getItemUsername(Item item) {
        TLObject peer = getItemPeer(item);
        if (peer instanceof TLRPC.User) {
            return UserObject.getPublicUsername((TLRPC.User) peer);
        }
        if (peer instanceof TLRPC.Chat) {
            return ChatObject.getPublicUsername((TLRPC.Chat) peer, false);
        }
        return null;
    }

    /**
     * Two dialog ids get fixed localized names. Other non-negative ids are users; negative ids are
     * chats, shown as empty text when not loaded.
     */
    private CharSequence getSavedDialogTitle(long dialogId) {
        MessagesController messages = MessagesController.getInstance(currentAccount);
        if (dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            return LocaleFormatter.getString(2131747860, null);
        }
        if (dialogId == 2666000L) {
            return LocaleFormatter.getString(2131754216, null);
        }
        if (dialogId >= 0) {
            return UserObject.getUserName(messages.getUser(dialogId));
        }
        TLRPC.Chat chat = messages.getChat(-dialogId);
        return chat != null ? chat.title : "";
    }

    /**
     * Empty text for a missing message, so the preview line stays blank.
     */
    private CharSequence getPreview(TLRPC.Message message, boolean prependSender) {
        if (message == null) {
            return "";
        }
        // cache key mixes message id, dialog id, edit date and whether the sender name is prepended
        final long key = ((long) message.id << 1) ^ message.dialog_id * 31L ^ (prependSender ? 1 : 0) ^ ((long) message.edit_date << 32);
        // The key above packs four inputs into one long. For message id 5, dialog id 2, no edit
        // and a prepended sender it is (5 << 1) ^ (2 * 31) ^ 1 = 10 ^ 62 ^ 1 = 53. Nothing here ever
        // removes an entry, so a preview is built once per key for as long as the panel lives.
        CharSequence cached = previews.get(key);
        // A hit skips building the MessageObject again.
        if (cached != null) {
            return cached;
        }
        MessageObject object = new MessageObject(currentAccount, message, false, false);
        // A caption, when present, is used instead of the message text.
        CharSequence text = object.caption != null ? object.caption : object.messageText;
        String preview = text != null ? text.toString().replace('\n', ' ') : "";
        // The sender prefix is added only for incoming messages, and only when the caller asks for
        // it.
        if (prependSender && !object.isOut()) {
            long fromId = MessageObject.getFromChatId(message);
            String sender = null;
            if (fromId > 0) {
                TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(fromId);
                sender = user != null ? UserObject.getFirstName(user, true) : null;
            } else if (fromId < 0 && fromId != dialogId) {
                TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-fromId);
                sender = chat != null ? chat.title : null;
            }
            if (!TextUtils.isEmpty(sender)) {
                preview = TextUtils.concat(sender, ": ", preview).toString();
            }
        }
        // Emoji are swapped in with the preview paint's font metrics, so they match the drawn line
        // height.
        CharSequence result = org.telegram.messenger.Emoji.replaceEmoji(preview, previewPaint.getFontMetricsInt(), false, null, 0);
        previews.put(key, result);
        return result;
    }

    /**
     * A list row: a saved dialog, a topic, or neither for the leading whole-chat row.
     */
    public class Item {
        SavedDialog savedDialog;
        TLRPC.TL_forumTopic topic;

        private Item() {}

        /**
         * Row identity for diffing and selection: the saved dialog's id, the topic id (or peer id
         * in mono), or 0.
         */
        public long getId() {
            if (savedDialog != null) {
                return savedDialog.dialogId;
            }
            return topic == null ? 0 : getTopicId(topic);
        }
    }

    /**
     * One chip: its grouping key, a topic whose icon it shows, and how many topics share the key.
     */
    public static class IconGroup {
        String key;
        TLRPC.TL_forumTopic topic;
        int count;

        private IconGroup() {}
    }

    /**
     * Shows one TagButton per entry of iconGroups, in that order.
     */
    public class TagsAdapter extends RecyclerListView.SelectionAdapter {
        private TagsAdapter() {}

        @Override
        public int getItemCount() {
            return iconGroups.size();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TagButton button = new TagButton(parent.getContext());
            button.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
            return new RecyclerListView.Holder(button);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TagButton) holder.itemView).set(iconGroups.get(position));
        }
    }

    /**
     * A filter chip: the icon on the left and the topic count, with a background that blends
     * toward the selected color as chosenProgress rises.
     */
    public class TagButton extends FrameLayout {
        private final BackupImageView iconView;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private String key;
        private String countText = "";
        private boolean chosen;
        private final AnimatedFloat chosenProgress = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        private AnimatedEmojiDrawable emojiDrawable;
        private int emojiColor;

        public TagButton(Context context) {
            super(context);
            setWillNotDraw(false);
            ScaleStateListAnimator.apply(this);

            iconView = new BackupImageView(context);
            addView(iconView, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.CENTER_VERTICAL, 10, 0, 0, 0));
        }

        /**
         * Rebinding to the same key keeps the icon and animates the chosen change. A new key
         * rebuilds the icon and snaps the chosen state. Scale and alpha are reset only when the
         * strip is fully shown and no pop is running, so an ongoing pop is left alone.
         */
        public void set(IconGroup group) {
            final boolean sameKey = group.key.equals(key);
            if (tagsShown >= 1f && tagsPopAnimator == null) {
                setScaleX(1f);
                setScaleY(1f);
                setAlpha(1f);
            }
            key = group.key;
            countText = String.valueOf(group.count);
            setContentDescription(countText);
            if (!sameKey) {
                iconView.setAnimatedEmojiDrawable(null);
                iconView.clearImage();
                emojiDrawable = null;
                emojiColor = 0;
                if (group.topic.icon_emoji_id != 0) {
                    emojiDrawable = new AnimatedEmojiDrawable(3, currentAccount, group.topic.icon_emoji_id);
                    iconView.setAnimatedEmojiDrawable(emojiDrawable);
                } else {
                    iconView.setImageDrawable(new ForumBubbleDrawable(group.topic.icon_color));
                }
            }
            updateChosen(sameKey);
            requestLayout();
            invalidate();
        }

        /**
         * Snaps the progress when not animating. Otherwise onDraw eases toward the new target.
         */
        public void updateChosen(boolean animate) {
            chosen = key != null && key.equals(chosenIcon);
            if (!animate) {
                chosenProgress.set(chosen ? 1f : 0f, true);
            }
            invalidate();
        }

        /**
         * Width is 13dp + 35dp plus the count text. At 3x, a 30px "12" gives 39 + 105 + 30 =
         * 174px.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int count = (int) Math.ceil(tagCountPaint.measureText(countText));
            super.onMeasure(MeasureSpec.makeMeasureSpec(dp(13) + dp(35) + count, MeasureSpec.EXACTLY), heightMeasureSpec);
        }

        /**
         * Blends background and text color by the chosen progress. A new emoji color filter is set
         * only when the color changes, not on every frame.
         */
        @Override
        public void onDraw(Canvas canvas) {
            final float p = chosenProgress.set(chosen ? 1f : 0f);
            int bg = getThemedColor(Theme.key_chat_inReactionButtonBackground);
            rect.set(dp(3), (getHeight() - dp(28)) / 2f, getWidth() - dp(3), (getHeight() + dp(28)) / 2f);
            paint.setColor(ColorUtils.blendARGB(getThemedColor(Theme.key_dialogSearchBackground), bg, p));
            canvas.drawRoundRect(rect, dp(10), dp(10), paint);
            int color = ColorUtils.blendARGB(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), getThemedColor(Theme.key_chat_inReactionButtonTextSelected), p);
            tagCountPaint.setColor(color);
            if (emojiDrawable != null && emojiColor != color) {
                emojiColor = color;
                emojiDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                iconView.invalidate();
            }
            canvas.drawText(countText, dp(35), rect.centerY() - (tagCountPaint.ascent() + tagCountPaint.descent()) / 2f, tagCountPaint);
        }
    }
}
