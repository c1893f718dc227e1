/*
 * Adapts a single object to many unrelated callback interfaces by holding one target and
 * forwarding every callback to it. Each method casts target to the one type that callback needs,
 * so an instance only works for the callbacks that match the object it was built with. Where
 * several targets share one interface method (accept, deserialize, onClick, onSpansChanged,
 * onSuccess), the kind field picks the branch. The two final fields are the only state here; every
 * change lands on the target, such as story lists, menus, a web message bridge, effect regions,
 * editors and pager pages.
 */
package com.google.firebase.pnv;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController;
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.TurboE;
import androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate.SignalCredentialStateController;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import credentials.SignalStateHandler;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import editor.ArticleEditor;
import editor.BlockCell;
import editor.BlockEditText;
import editor.BlockItemCallback;
import editor.BlockMenuHost;
import editor.CaptionEditor;
import editor.DetailsTitleEditor;
import editor.DialogAction;
import editor.DialogPickedCallback;
import editor.EditableBlock;
import editor.EditorTextChangeListener;
import editor.EditorTitleChangeListener;
import editor.OptionsMenuFactory;
import editor.RichTexts;
import editor.SelectionTracker;
import editor.TextBlockEditor;
import editor.TextChangeListener;
import editor.TitleChangeListener;

import effectlayout.RegionLayout;

import effects.EffectController;
import effects.EffectRegion;
import effects.EffectRenderer;
import effects.EffectSettings;
import effects.LayoutChangeListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import util.Bits;

import webproxy.ProxyWebBridge;

import webtasks.MessageTask;

import org.telegram.messenger.AccountConfig;
import org.telegram.messenger.AccountController;
import org.telegram.messenger.ChatChecks;
import org.telegram.messenger.DialogAlerts;
import org.telegram.messenger.DialogIds;
import org.telegram.messenger.DialogKey;
import org.telegram.messenger.DialogNames;
import org.telegram.messenger.DrawCallback;
import org.telegram.messenger.LocaleStrings;
import org.telegram.messenger.StoryVisibilityController;
import org.telegram.messenger.ValueCallback;
import org.telegram.messenger.ViewUtilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.EditTextCaption;
import org.telegram.ui.Components.ItemClickListenerDefaults;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.spoilers.SpoilerEffect;
import org.telegram.ui.Components.spoilers.SpoilersClickDetector;
import org.telegram.ui.NotificationsCustomSettingsActivity;
import org.telegram.ui.Stories.CaptionTextView;
import org.telegram.ui.Stories.CaptionViewAction;
import org.telegram.ui.Stories.FolderStoriesLayout;
import org.telegram.ui.Stories.LevelFilter;
import org.telegram.ui.Stories.LevelLimits;
import org.telegram.ui.Stories.PeerStoriesPageView;
import org.telegram.ui.Stories.SpoilerCaptionView;
import org.telegram.ui.Stories.StoriesListLayout;
import org.telegram.ui.Stories.StoriesOpener;
import org.telegram.ui.Stories.StoriesPagerBase;
import org.telegram.ui.Stories.StoriesPagerView;
import org.telegram.ui.Stories.StoriesResultListener;
import org.telegram.ui.Stories.StoriesSheetLayout;
import org.telegram.ui.Stories.StoriesStateListener;
import org.telegram.ui.Stories.StoriesUpdater;
import org.telegram.ui.Stories.StoryAvatarCell;
import org.telegram.ui.Stories.StoryEntry;
import org.telegram.ui.Stories.StoryFolder;
import org.telegram.ui.Stories.StoryFolderCell;
import org.telegram.ui.Stories.StoryPage;
import org.telegram.ui.Stories.StoryPageAction;
import org.telegram.ui.DialogMenuAction;
import org.telegram.ui.DialogsListFragment;
import org.telegram.ui.DialogsListFragmentDelegate;
import org.telegram.ui.DialogsStoriesView;
import org.telegram.ui.SelectionSource;
import org.telegram.ui.SelfMenuAction;
import org.telegram.ui.StoriesRecyclerView;
import org.telegram.ui.UserMenuAction;
import org.telegram.ui.ViewMenuAction;

/**
 * A wrong pairing of target and callback fails with ClassCastException at the cast in that method,
 * not at construction.
 */
public final class TurboB implements RemoteCall, OnSuccessListener, EditTextCaption.EditTextCaptionDelegate, OptionsMenuFactory, DrawCallback, AlertDialog.OnButtonClickListener, DialogsListFragmentDelegate, BlockItemCallback, LayoutChangeListener, WebViewCompat.WebMessageListener, Vector.TLDeserializer, RecyclerListView.OnItemLongClickListener, ValueCallback, RecyclerListView.OnItemClickListenerExtended, StoriesResultListener, StoriesStateListener, ViewPager.PageTransformer, SpoilersClickDetector.OnSpoilerClickedListener, OnApplyWindowInsetsListener {
    // selects which of the implemented callbacks this instance serves
    public final int kind;
    /**
     * The object every callback casts and forwards to; its runtime type must match the callback
     * that is invoked.
     */
    public final Object target;

    /**
     * Nothing is checked here; kind values read by the switches are 0 and 1 in accept, 19 in
     * deserialize, 8 in onClick, 5 and 10 in onSpansChanged, 3 and 13 in onSuccess, and every
     * other value takes the default branch of that switch.
     */
    public TurboB(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The changed flag is ignored and every call triggers an update; a null target turns the call
     * into a no-op.
     */
    @Override
    public final void refresh(boolean changed) {
        StoriesUpdater updater = (StoriesUpdater) this.target;
        if (updater != null) {
            updater.update();
        }
    }

    @Override
    public final void accept(Object client, Object completionSource) {
        // Kind 0 and kind 1 each cast target to their own type, and every other kind casts it to
        // the third type, so a kind meant for another interface still lands in the default branch
        // here.
        switch (this.kind) {
            case 0:
                a0_2.a((n_2) this.target, (m) client, (TaskCompletionSource) completionSource);
                return;
            case 1:
                a0_2.a((p_2) this.target, (m) client, (TaskCompletionSource) completionSource);
                return;
            default:
                a0_2.a((e) this.target, (m) client, (TaskCompletionSource) completionSource);
                return;
        }
    }

    /**
     * The menu is anchored on the given edit text but owned by the host's parent, which
     * ItemOptions receives as its first argument.
     */
    @Override
    public final ItemOptions createOptions(BlockEditText editText) {
        return ItemOptions.makeOptions(((BlockMenuHost) this.target).parent, editText);
    }

    /**
     * Work happens only when the first slot of the editor array is filled; with an empty slot the
     * call returns without touching the view or the coordinates.
     */
    @Override
    public final void onItemSelectionChanged(Object itemObject, Object viewObject, Number position, Serializable xValue, Serializable yValue) {
        ArticleEditor[] editors = (ArticleEditor[]) this.target;
        UItem item = (UItem) itemObject;
        View view = (View) viewObject;
        Integer index = (Integer) position;
        Float x = (Float) xValue;
        Float y = (Float) yValue;
        // The unboxing below throws NullPointerException when either coordinate is null, before
        // any view is refreshed.
        if (editors[0] != null) {
            // fail on missing coordinates
            x.floatValue();
            y.floatValue();
            // Only BlockCell views are refreshed; any other view type is left as it is.
            if (view instanceof BlockCell) {
                ((BlockCell) view).refreshState();
            }
        }
    }

    /**
     * Returning false keeps story selection out of this dialog picker.
     */
    @Override
    public final boolean canSelectStories() {
        return false;
    }

    /**
     * Copies the controller's current layout and colour settings into the renderer and reapplies
     * the effect. The changes value is a flag set, and region bounds are rebuilt only when flag 4
     * or flag 2 is set.
     */
    @Override
    public final void updateLayout(int changes) {
        EffectController controller = (EffectController) this.target;
        EffectSettings settings = controller.settings;
        EffectRenderer renderer = controller.renderer;
        // On API levels below 31, or when no renderer exists, the method returns before any state
        // is touched.
        if (Build.VERSION.SDK_INT < 31 || renderer == null) {
            return;
        }
        ArrayList regions = renderer.regions;
        // Nothing after this runs unless the controller forces the effect or the shared settings
        // instance has it enabled.
        if (controller.forceEnabled || EffectSettings.getInstance().enabled) {
            boolean boundsChanged = Bits.isSet(changes, 4) || Bits.isSet(changes, 2);
            // Stays 1 when a mode is set and becomes 10 in the light case further down.
            int outerRadius = 1;
            if (boundsChanged) {
                // Bounds run from the anchor's top, across the container's width, to the anchor's
                // bottom; without an anchor the layout keeps whatever bounds computeLayout
                // produced.
                RegionLayout layout = settings.computeLayout();
                View anchor = controller.anchorView;
                if (anchor != null) {
                    layout.setBounds(anchor.getY(), controller.containerView.getWidth(), controller.anchorView.getY() + controller.anchorView.getHeight());
                }
                renderer.regionCount = layout.count;
                // The pool only grows, so every index below regionCount exists. For example, 3
                // stored regions and a layout count of 5 add regions built with 3 and 4; extra
                // regions from an earlier, larger layout stay stored but the loops below skip
                // them.
                while (renderer.regionCount > regions.size()) {
                    regions.add(new EffectRegion(regions.size()));
                }
                // Each active region gets its rectangle plus the renderer's current radii, corner
                // radius and four paddings copied in.
                for (int index = 0; index < renderer.regionCount; index++) {
                    EffectRegion region = (EffectRegion) regions.get(index);
                    RectF rect = layout.getRect(index);
                    region.bounds.set(rect);
                    region.setRadii(renderer.innerRadius, renderer.outerRadius, renderer.maxRadius);
                    region.setCornerRadius(renderer.cornerRadius);
                    int paddingLeft = renderer.paddingLeft;
                    int paddingTop = renderer.paddingTop;
                    int paddingRight = renderer.paddingRight;
                    int paddingBottom = renderer.paddingBottom;
                    region.paddingLeft = paddingLeft;
                    region.paddingTop = paddingTop;
                    region.paddingRight = paddingRight;
                    region.paddingBottom = paddingBottom;
                }
            }
            // Source and container are refreshed on every call, even when the bounds were not
            // rebuilt.
            renderer.source = controller.source;
            renderer.container = controller.containerView;
            int mode = settings.mode;
            // A mode above zero means not light. Light gives inner 5, outer 10 and max 10; any
            // positive mode gives inner 1, outer 1 and max 1.
            boolean hasMode = mode > 0;
            boolean light = !hasMode;
            // Radii are pushed to regions only when the light flag flips; regions rebuilt above
            // already received the radii current at that point, and this block overwrites them if
            // the flip happens on the same call.
            if (renderer.light != light) {
                renderer.light = light;
                int innerRadius = !hasMode ? 5 : 1;
                renderer.innerRadius = innerRadius;
                if (!hasMode) {
                    outerRadius = 10;
                }
                renderer.outerRadius = outerRadius;
                renderer.maxRadius = Math.max(innerRadius, outerRadius);
                for (int index = 0; index < renderer.regionCount; index++) {
                    ((EffectRegion) regions.get(index)).setRadii(renderer.innerRadius, renderer.outerRadius, renderer.maxRadius);
                }
                // When the flag flips, the regions are invalidated here and again after the
                // colours are set.
                renderer.invalidateRegions();
            }
            // Colours are copied on every call, then the regions are invalidated and the effect is
            // applied, in that order.
            int startColor = settings.startColor;
            int endColor = settings.endColor;
            renderer.startColor = startColor;
            renderer.endColor = endColor;
            renderer.invalidateRegions();
            renderer.applyEffect();
            // The optional hook runs last, after the effect has been applied with the new values.
            Runnable onUpdated = controller.onUpdated;
            if (onUpdated != null) {
                onUpdated.run();
            }
        }
    }

    @Override
    public final TLObject deserialize(InputSerializedData data, int constructor, boolean exception) {
        // Kind 19 reads items through the TL_stickerSet helper; every other kind uses the layer143
        // variant, and target must be the matching sticker set type.
        switch (this.kind) {
            case 19:
                return TLRPC.TL_stickerSet.readItem((TLRPC.TL_stickerSet) this.target, data, constructor, exception);
            default:
                return TLRPC.TL_stickerSet_layer143.readItem((TLRPC.TL_stickerSet_layer143) this.target, data, constructor, exception);
        }
    }

    @Override
    public final boolean didSelectDialogs(DialogsListFragment fragment, ArrayList dialogKeys, CharSequence message, boolean forceDocument, boolean notify, int scheduleDate, int extraValue, SelectionSource source) {
        DialogPickedCallback callback = (DialogPickedCallback) this.target;
        if (dialogKeys.isEmpty() || ((DialogKey) dialogKeys.get(0)).dialogId <= 0) {
            return false;
        }
        // The fragment is closed only after the callback has received the dialog id, and true
        // reports that the selection was handled.
        callback.run(((DialogKey) dialogKeys.get(0)).dialogId);
        fragment.finishFragment();
        return true;
    }

    @Override
    public final boolean didSelectStories(DialogsListFragment fragment) {
        return false;
    }

    /**
     * Cuts a circle of radius 11dp out of the canvas near the bottom-right corner of bounds, using
     * DIFFERENCE so drawing happens everywhere except inside the circle. The shared path is
     * rewound so that each call clips only one circle.
     */
    @Override
    public final void clipCircle(float progress, Canvas canvas, RectF bounds, boolean skip) {
        Path path = (Path) this.target;
        if (skip) {
            return;
        }
        path.rewind();
        // The centre moves in with the square of progress: at 0 it sits 7dp right of and below the
        // corner, at 0.5 it is 7 − 14·0.25 = 3.5dp out, and at 1 it is 7dp inside on both axes.
        float pow = (float) Math.pow(progress, 2.0d);
        path.addCircle((bounds.right + ViewUtilities.dp(7.0f)) - (ViewUtilities.dp(14.0f) * pow), (bounds.bottom + ViewUtilities.dp(7.0f)) - (ViewUtilities.dp(14.0f) * pow), ViewUtilities.dp(11.0f), Path.Direction.CW);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
    }

    /**
     * The value must be a Long, since it is cast and handed with the layout to the static
     * onResult, whose result is returned.
     */
    @Override
    public final Object handleResult(Number number, Object value) {
        StoriesListLayout layout = (StoriesListLayout) this.target;
        Long key = (Long) number;
        return StoriesListLayout.onResult(layout, (Long) value);
    }

    /**
     * The index is stored before applySelection runs, so the tracker already holds the new value
     * while the selection is applied.
     */
    public final void setIndex(int index) {
        SelectionTracker tracker = (SelectionTracker) this.target;
        tracker.selected = index;
        tracker.applySelection(index);
    }

    /**
     * Double-tap support and handling go through the shared interface defaults with this instance
     * as the listener.
     */
    @Override
    public final boolean hasDoubleTap(View view, int position) {
        return ItemClickListenerDefaults.hasDoubleTap(this, view, position);
    }

    /**
     * Turns window insets into margins on the sheet's content view. In edge-to-edge mode the top
     * margin is 0 and the bottom margin is the navigation bar height; otherwise top and bottom use
     * the system window insets. Left and right always come from the system insets.
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        StoriesSheetLayout sheet = (StoriesSheetLayout) this.target;
        Insets insets = ViewUtilities.getSystemInsets(windowInsetsCompat, false);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sheet.contentView.getLayoutParams();
        layoutParams.topMargin = !sheet.edgeToEdge ? windowInsetsCompat.getSystemWindowInsetTop() : 0;
        layoutParams.bottomMargin = sheet.edgeToEdge ? windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom : windowInsetsCompat.getSystemWindowInsetBottom();
        layoutParams.leftMargin = insets.left;
        layoutParams.rightMargin = insets.right;
        View headerView = sheet.headerView;
        if (headerView != null) {
            headerView.requestLayout();
        }
        View contentView = sheet.contentView;
        if (contentView != null) {
            contentView.requestLayout();
        }
        // Returning CONSUMED stops the insets from reaching child views, so they are applied once,
        // here, as margins.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public final void onClick(AlertDialog alertDialog, int which) {
        // The pressed button index is ignored; kind 8 runs target as a DialogAction, and any other
        // kind runs it as a Runnable.
        switch (this.kind) {
            case 8:
                ((DialogAction) this.target).run();
                return;
            default:
                ((Runnable) this.target).run();
                return;
        }
    }

    /**
     * Routed through the interface defaults, the same way as hasDoubleTap.
     */
    @Override
    public final void onDoubleTap(View view, int position, float x, float y) {
        ItemClickListenerDefaults.onDoubleTap(this, view, position, x, y);
    }

    /**
     * Builds and shows the options menu for a long-pressed story avatar, but only while the header
     * is fully expanded and not being pulled; otherwise nothing happens. The method returns false
     * on every path.
     */
    @Override
    public final boolean onItemClick(View view, int position) {
        DialogsStoriesView storiesView = (DialogsStoriesView) this.target;
        if (storiesView.collapseProgress == 0.0f && storiesView.pullProgress == 0.0f) {
            long dialogId = ((StoryAvatarCell) view).dialogId;
            DialogsListFragment fragment = storiesView.fragment;
            // Story visibility state is refreshed before the menu is built, so the hidden-stories
            // checks below can read current data.
            StoryVisibilityController.getInstance(DialogsListFragment.accountForStoriesRefresh(fragment)).refresh(true);
            // The menu is stored on the fragment, and every later add and the final show work on
            // this one instance.
            fragment.storyOptions = ItemOptions.makeOptions(fragment, view).setViewAdditionalOffsets(0, ViewUtilities.dp(8.0f), 0, 0).setScrimViewBackground(Theme.createRoundRectDrawable(ViewUtilities.dp(12.0f), ViewUtilities.dp(12.0f), fragment.getThemedColor(Theme.key_windowBackgroundWhite))).translate(0.0f, ViewUtilities.dp(8.0f));
            // Reserved dialog ids show an alert instead of a menu.
            if (DialogIds.isReserved(dialogId)) {
                DialogAlerts.instance.show();
            } else {
                // A failed haptic call is swallowed so the menu still opens.
                try {
                    view.performHapticFeedback(0);
                } catch (Exception ignored) {
                }
                // The own-account avatar gets a fixed three-entry menu; when that menu is turned
                // off, the stories opener runs instead and no menu is shown.
                if (dialogId == AccountConfig.getInstance(DialogsListFragment.accountForSelfCheck(fragment)).getClientUserId()) {
                    if (!fragment.ownStoryMenuEnabled) {
                        StoriesOpener opener = fragment.storiesOpener;
                        if (opener != null) {
                            opener.open();
                        }
                        return false;
                    }
                    ItemOptions options = fragment.storyOptions;
                    String s = LocaleStrings.getString(2131754372, null);
                    int key_actionBarDefaultSubmenuItemIcon = Theme.key_actionBarDefaultSubmenuItemIcon;
                    int key_actionBarDefaultSubmenuItem = Theme.key_actionBarDefaultSubmenuItem;
                    options.add(2131232554, s, key_actionBarDefaultSubmenuItemIcon, key_actionBarDefaultSubmenuItem, new SelfMenuAction(storiesView, 0));
                    fragment.storyOptions.add(2131232555, LocaleStrings.getString(2131754066, null), key_actionBarDefaultSubmenuItemIcon, key_actionBarDefaultSubmenuItem, new SelfMenuAction(storiesView, 1));
                    fragment.storyOptions.add(2131232562, LocaleStrings.getString(2131745363, null), key_actionBarDefaultSubmenuItemIcon, key_actionBarDefaultSubmenuItem, new SelfMenuAction(storiesView, 2));
                } else {
                    // A positive id is looked up as a user and a negative id as a chat using its
                    // negation, so exactly one of the two lookups can apply.
                    TLRPC.User user = fragment.getMessagesController().getUser(dialogId);
                    TLRPC.Chat chat = fragment.getMessagesController().getChat(-dialogId);
                    String name = DialogNames.getName(dialogId, 0L, false);
                    boolean muted = NotificationsCustomSettingsActivity.isStoriesMuted(DialogsListFragment.accountForMuteCheck(fragment), dialogId);
                    boolean restricted = AccountController.getInstance(DialogsListFragment.accountForRestrictionCheck(fragment)).isRestricted();
                    boolean premium = AccountConfig.getInstance(DialogsListFragment.accountForPremiumCheck(fragment)).isPremium();
                    boolean canHide = AccountController.getInstance(DialogsListFragment.accountForHideCheck(fragment)).getStoriesHelper().canHide(dialogId);
                    boolean hidden = AccountController.getInstance(DialogsListFragment.accountForHiddenCheck(fragment)).getStoriesHelper().isHidden(dialogId);
                    Drawable drawable;
                    CombinedDrawable lockedIcon;
                    // The locked icon is built only for a non-premium, unrestricted account and a
                    // user id, and only if the overlay drawable loads; it combines the tinted icon
                    // with an overlay tinted by a 50% blend of the two given colours.
                    if (!restricted && dialogId > 0L && !premium && (drawable = ContextCompat.getDrawable(storiesView.getContext(), 2131232323)) != null) {
                        Drawable iconDrawable = ContextCompat.getDrawable(storiesView.getContext(), 2131232552);
                        if (iconDrawable != null) {
                            ThemeBind.drawableColorFilter(storiesView, iconDrawable, Theme.key_actionBarDefaultSubmenuItemIcon, fragment.getResourceProvider(), PorterDuff.Mode.MULTIPLY);
                        }
                        drawable.setColorFilter(new PorterDuffColorFilter(ColorUtils.blendARGB(-1, -16777216, 0.5f), PorterDuff.Mode.MULTIPLY));
                        lockedIcon = new CombinedDrawable(iconDrawable, drawable);
                    } else {
                        lockedIcon = null;
                    }
                    // This entry appears only for a chat id that is present in the fragment's
                    // story filters.
                    if (dialogId < 0L && fragment.getStoryFilters().contains(dialogId)) {
                        fragment.storyOptions.add(2131232554, LocaleStrings.getString(2131754372, null), Theme.key_actionBarDefaultSubmenuItemIcon, Theme.key_actionBarDefaultSubmenuItem, new DialogMenuAction(storiesView, dialogId, 4));
                    }
                    // Hidden-story state is checked only for users who are not contacts; chats and
                    // contacts always count as not hidden.
                    boolean storiesHidden = user != null && !user.contact && StoryVisibilityController.getInstance(DialogsListFragment.accountForStoriesCheck(fragment)).isStoriesHidden(dialogId);
                    // The conditions make entries pair off: mute or unmute by muted, the hide
                    // entry with or without the locked icon by premium, and hide, unhide or
                    // unarchive by storiesHidden and the list shown. For example, a hidden
                    // non-contact user gets only the last of those three.
                    fragment.storyOptions.addIf(dialogId > 0L, 2131232262, LocaleStrings.getString(2131745078, null), new DialogMenuAction(storiesView, dialogId, 5))
                            .addIf(dialogId > 0L, 2131232436, LocaleStrings.getString(2131747320, null), new DialogMenuAction(storiesView, dialogId, 6))
                            .addIf(dialogId < 0L, 2131232221, LocaleStrings.getString(ChatChecks.isChannel(chat) ? 2131747346 : 2131747333, null), new DialogMenuAction(storiesView, dialogId, 0))
                            .addIf(muted && dialogId > 0L, 2131232426, LocaleStrings.getString(2131747402, null), new UserMenuAction(storiesView, name, dialogId, user, 0))
                            .makeMultiline(false)
                            .addIf(!muted && dialogId > 0L, 2131232587, LocaleStrings.getString(2131747399, null), new UserMenuAction(storiesView, name, dialogId, user, 1))
                            .makeMultiline(false)
                            .addIf(!restricted && dialogId > 0L && premium && canHide && !hidden, 2131232564, LocaleStrings.getString(2131742655, null), new ViewMenuAction(storiesView, view, 0))
                            .makeMultiline(false)
                            .addIf(!restricted && dialogId > 0L && !premium && canHide && !hidden, 2131232564, lockedIcon, LocaleStrings.getString(2131742655, null), new ViewMenuAction(storiesView, view, 1))
                            .makeMultiline(false)
                            .addIf(!storiesHidden && !fragment.isHiddenStoriesList(), 2131232184, LocaleStrings.getString(2131754097, null), new DialogMenuAction(storiesView, dialogId, 1))
                            .makeMultiline(false)
                            .addIf(!storiesHidden && fragment.isHiddenStoriesList(), 2131232581, LocaleStrings.getString(2131743036, null), new DialogMenuAction(storiesView, dialogId, 2))
                            .makeMultiline(false)
                            .addIf(storiesHidden, 2131232256, LocaleStrings.getString(2131744118, null), new DialogMenuAction(storiesView, dialogId, 3));
                }
                // Reached after either menu branch, so the own-account menu and the other menu
                // share the same gravity, offset and show call.
                fragment.storyOptions.setGravity(3).translate(ViewUtilities.dp(-8.0f), ViewUtilities.dp(-10.0f)).show();
            }
        }
        return false;
    }

    /**
     * Accepts web messages only from the bridge's own WebView, from the main frame, and from an
     * origin whose string exactly equals bridge.origin, and only while the bridge is active for
     * that view. Anything else is dropped silently.
     */
    @Override
    public final void onPostMessage(WebView webView, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        ProxyWebBridge bridge = (ProxyWebBridge) this.target;
        if (webView != bridge.webView || !isMainFrame || sourceOrigin == null) {
            return;
        }
        String origin = bridge.origin;
        if (!origin.equals(sourceOrigin.toString()) || !bridge.isActive(webView)) {
            return;
        }
        // Type 0 is a string message in WebMessageCompat; unprefixed text, or any text in binary
        // mode, goes straight to handleMessage on this thread, even when data is null.
        if (message.getType() == 0) {
            String data = message.getData();
            if (bridge.binaryMode || data == null || !data.startsWith("tproxy-base64:")) {
                bridge.handleMessage(data, replyProxy);
                return;
            }
            // Prefixed data is accepted only while the bridge is open, ready, and talking to the
            // same reply proxy; the three fields are read together under bridge.lock.
            synchronized (bridge.lock) {
                if (bridge.closed || !bridge.ready || bridge.replyProxy != replyProxy) {
                    return;
                }
            }
            // payload length without the 14-character prefix
            if (data.length() - 14 > 1398112) {
                bridge.abort();
                return;
            }
            // Decoding runs on the bridge executor with mode 3, so this callback returns at once.
            bridge.executor.execute(new MessageTask(bridge, data, 3));
            return;
        }
        // Type 1 is an array buffer; every other type is ignored.
        if (message.getType() != 1) {
            return;
        }
        // Unlike prefixed text, binary data needs only an open bridge and a matching reply proxy;
        // the ready flag is not checked here.
        synchronized (bridge.lock) {
            if (bridge.closed) {
                return;
            }
            JavaScriptReplyProxy currentProxy = bridge.replyProxy;
            if (currentProxy == null || currentProxy != replyProxy) {
                return;
            }
        }
        byte[] arrayBuffer = message.getArrayBuffer();
        // Binary payloads are queued with mode 4, so the task knows which decoding path to take.
        bridge.executor.execute(new MessageTask(bridge, arrayBuffer, 4));
    }

    @Override
    public final void onSpansChanged() {
        // Kind 5 edits a details block title, kind 10 refreshes a caption, and every other kind
        // treats target as a plain text block editor.
        switch (this.kind) {
            case 5: {
                DetailsTitleEditor editor = (DetailsTitleEditor) this.target;
                BlockEditText editText = editor.editText;
                EditableBlock block = editor.block;
                // The block is flagged as modified and takes the edit text's entity list, so the
                // saved block keeps the new formatting.
                if (block != null) {
                    block.modified = true;
                    block.entities = editText.entities;
                }
                if (block != null) {
                    TL_iv.PageBlock pageBlock = block.pageBlock;
                    // Only details blocks get their title rebuilt from the edited text; any other
                    // block type keeps its fields.
                    if (pageBlock instanceof TL_iv.pageBlockDetails) {
                        ((TL_iv.pageBlockDetails) pageBlock).title = RichTexts.fromText(editText.getText());
                    }
                }
                TitleChangeListener listener = editor.changeListener;
                // The listener is assumed to be the EditorTitleChangeListener implementation, and
                // the article editor is marked changed only when a block is attached.
                if (listener != null && editor.block != null) {
                    ArticleEditor.markChanged(((EditorTitleChangeListener) listener).editor);
                }
                return;
            }
            case 10:
                ((CaptionEditor) this.target).updateSpans();
                return;
            default: {
                TextBlockEditor editor = (TextBlockEditor) this.target;
                EditableBlock block = editor.block;
                if (block != null) {
                    block.modified = true;
                    block.entities = editor.editText.entities;
                }
                // The text is refreshed even when no block is attached, but the article editor is
                // marked changed only when one is.
                editor.updateText();
                TextChangeListener listener = editor.changeListener;
                if (listener != null && editor.block != null) {
                    ArticleEditor.markChanged(((EditorTextChangeListener) listener).editor);
                }
                return;
            }
        }
    }

    /**
     * Reveals a caption's spoilers with a ripple that starts at the tap point. A caption that is
     * already revealed ignores the tap.
     */
    @Override
    public final void onSpoilerClicked(SpoilerEffect spoilerEffect, float x, float y) {
        SpoilerCaptionView captionView = (SpoilerCaptionView) this.target;
        CaptionTextView textView = captionView.textView;
        if (textView.revealed) {
            return;
        }
        // Only the clicked spoiler gets the end callback, so the caption action runs once rather
        // than once per spoiler.
        spoilerEffect.setOnRippleEndCallback(new CaptionViewAction(captionView, 2));
        // The radius is the text view's diagonal, so the ripple covers the whole view from any tap
        // point; a 300×400 view gives √(90000+160000) = 500.
        double pow = Math.pow(textView.getWidth(), 2.0d);
        float radius = (float) Math.sqrt(Math.pow(textView.getHeight(), 2.0d) + pow);
        ArrayList spoilers = captionView.spoilers;
        int size = spoilers.size();
        for (int index = 0; index < size; index++) {
            ((SpoilerEffect) spoilers.get(index)).startRipple(x, y, radius);
        }
    }

    @Override
    public final void onSuccess(Object result) {
        // Kind 3 finishes restore-credential creation, kind 13 finishes restore-credential
        // retrieval, and any other kind passes the result to the signal-state handler.
        switch (this.kind) {
            case 3:
                CredentialProviderCreateRestoreCredentialController.g((TurboE) this.target, result);
                return;
            case 13:
                CredentialProviderGetRestoreCredentialController.f((TurboE) this.target, result);
                return;
            default:
                SignalCredentialStateController.d((SignalStateHandler) this.target, result);
                return;
        }
    }

    /**
     * Drives a cube-style page turn and binds pages as they come into view. Pages at a distance of
     * one or more are deactivated, and a page action is scheduled 16ms later.
     */
    @Override
    public final void transformPage(View view, float position) {
        StoriesPagerBase pager = (StoriesPagerView) this.target;
        StoryPage page = (StoryPage) view;
        if (Math.abs(position) >= 1.0f) {
            page.setActive(false);
            ViewUtilities.runDelayed(16L, new StoryPageAction(page, 1));
            return;
        }
        // An unattached page entering view is activated and bound, either from the pager's
        // preloaded stories or by loading its dialog.
        if (!page.attached) {
            page.setActive(true);
            if (pager.preloaded != null) {
                PeerStoriesPageView storiesView = page.storiesView;
                long dialogId = page.dialogId;
                ArrayList storyItems = page.storyItems;
                storiesView.dialogId = dialogId;
                storiesView.storyItems = storyItems;
                // An argument of -1 is also passed to setDialog on the other path.
                storiesView.applyStories(-1);
            } else {
                page.storiesView.setDialog(page.dialogId, -1);
            }
        }
        page.storiesView.setOffset(position);
        // A camera distance of fifteen widths keeps the perspective from stretching the rotated
        // page.
        view.setCameraDistance(view.getWidth() * 15);
        // Each page pivots on the edge facing its neighbour, so at position −0.5 it turns −45°
        // around its right edge and at 0.5 it turns 45° around its left edge.
        view.setPivotX(position < 0.0f ? view.getWidth() : 0.0f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationY(position * 90.0f);
    }

    /**
     * Scrolls the story list to a story from the tapped folder whose level is still live, stepping
     * to a lower id on each tap of the same folder.
     */
    @Override
    public final void onItemClick(View view, int position, float x, float y) {
        StoriesListLayout layout = (FolderStoriesLayout) this.target;
        StoriesRecyclerView listView = layout.listView;
        ArrayList items = layout.items;
        StoryFolder folder = ((StoryFolderCell) view).folder;
        int account = layout.currentAccount;
        // The server clock is used, so expiry matches the server's view of each story's date.
        int currentTime = ConnectionsManager.getInstance(account).getCurrentTime();
        HashSet set = new HashSet<>();
        for (int index = 0; index < folder.stories.size(); index++) {
            StoryEntry entry = (StoryEntry) folder.stories.get(index);
            long level = entry.level;
            // A story qualifies only with a positive level and an age within that level's duration
            // from LevelLimits.
            if (level > 0L && currentTime - entry.date <= LevelLimits.getDuration(account, (int) level, 0)) {
                set.add(entry.id);
            }
        }
        long minLevel = 0L;
        LevelFilter levelFilter = layout.levelFilter;
        if (levelFilter != null) {
            minLevel = levelFilter.getMinLevel();
        }
        int targetPosition = 0;
        int storyId = -1;
        for (int index = 0; index < items.size(); index++) {
            StoryEntry entry = (StoryEntry) items.get(index);
            // Only entries that pass this filter are counted, because list positions cover visible
            // entries only.
            if (entry.pinned || !entry.restricted || entry.level >= minLevel) {
                if (set.contains(entry.id)) {
                    // Example: live ids 10, 7 and 3, with items 12, 10, 8, 7, 3 all shown. The
                    // first tap on this folder picks 10 at position 1; later taps pick 7 at 3 and
                    // then 3 at 4.
                    if (layout.lastFolderId != folder.id) {
                        storyId = entry.id;
                        break;
                    }
                    int lastStoryId = layout.lastStoryId;
                    if (lastStoryId == 0 || entry.id < lastStoryId) {
                        storyId = entry.id;
                        break;
                    }
                }
                targetPosition++;
            }
        }
        if (storyId < 0) {
            // start over from the first matching story
            targetPosition = 0;
            for (int index = 0; index < items.size(); index++) {
                StoryEntry entry = (StoryEntry) items.get(index);
                if (entry.pinned || !entry.restricted || entry.level >= minLevel) {
                    if (set.contains(entry.id)) {
                        storyId = entry.id;
                        break;
                    }
                    targetPosition++;
                }
            }
        }
        // A folder with no live story among the visible items leaves the list and the remembered
        // state untouched.
        if (storyId < 0) {
            return;
        }
        // The folder and story are remembered so the next tap on the same folder continues from
        // this story.
        layout.lastFolderId = folder.id;
        layout.lastStoryId = storyId;
        layout.scrollPending = true;
        RecyclerView.ItemAnimator itemAnimator = listView.getItemAnimator();
        // The item animator is removed so the change notification below is not animated, then put
        // back.
        listView.setItemAnimator(null);
        // An offset of half the list height places the target near the vertical middle.
        layout.layoutManager.scrollToPositionWithOffset(targetPosition, listView.getHeight() / 2, true);
        layout.adapter.notifyItemChanged(targetPosition);
        listView.setItemAnimator(itemAnimator);
    }
}
