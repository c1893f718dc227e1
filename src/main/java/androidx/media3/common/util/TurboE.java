/*
 * Packs many unrelated deferred actions into one Runnable type. A kind code chosen at construction
 * selects the branch of run that executes, and each branch casts first and second to the types it
 * needs. Most branches forward to another method, while a few do their work inline, such as moving
 * focus through form fields, scanning story albums or opening a transaction page. The two general
 * constructors differ only in parameter order, and the ResultCallback one fixes kind 22. Any kind
 * without its own case falls to the default branch, which inserts a business chat link.
 */
package androidx.media3.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.profileinstaller.DeviceProfileWriter;

import browser.LinkOpener;

import stream.StreamPart;

import editor.CellEditText;
import editor.ItemClickAction;
import editor.ItemListView;
import editor.ItemListener;
import editor.ListItem;
import editor.TableCellView;
import editor.TableEditorView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.telegram.messenger.AccountController;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.IdsLoader;
import org.telegram.messenger.camera.CameraView;
import org.telegram.messenger.EventObserver;
import org.telegram.messenger.ResultCallback;
import org.telegram.messenger.EventCenter;
import org.telegram.messenger.voip.NativeInstance;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Components.AnimatedEmojiSpan;
import org.telegram.ui.Components.Paint.Brush;
import org.telegram.ui.Components.Paint.Painting;
import org.telegram.ui.Components.Paint.Shape;
import org.telegram.ui.Components.Paint.Views.LPhotoPaintView;
import org.telegram.ui.Components.Reactions.ChatCustomReactionsEditActivity;
import org.telegram.ui.Stories.StoriesPager;
import org.telegram.ui.Stories.StoriesPagerLoader;
import org.telegram.ui.Stories.StoriesContainer;
import org.telegram.ui.Stories.recorder.FfmpegAudioWaveformLoader;
import org.telegram.ui.Stories.recorder.WaveformReceiver;
import org.telegram.ui.Stories.StoryRequestTracker;
import org.telegram.ui.Stories.StoryKeyIndex;
import org.telegram.ui.Wallet.TurboL;
import org.telegram.ui.Wallet.WalletAccount;
import org.telegram.ui.Wallet.InputFieldsForm;
import org.telegram.ui.Wallet.StreamCheckTask;
import org.telegram.ui.Wallet.SandboxExecutors;
import org.telegram.ui.Wallet.InputFieldsPage;
import org.telegram.ui.Wallet.InputFieldView;
import org.telegram.ui.Wallet.WalletImageLoader;
import org.telegram.ui.bots.BotWebViewLauncher;
import org.telegram.ui.kq0;
import org.telegram.ui.AlbumCallback;
import org.telegram.ui.web.WebBrowserView;

import business.ChatLinksStore;

// Runnable whose action is picked by kind; arg, first and second are its captured values.
public final class TurboE implements Runnable {
    /**
     * Values 0 to 28 have their own cases. Any other value, negative ones included, runs the
     * default branch.
     */
    public final int kind;
    /**
     * Its meaning depends on the branch: a cursor position, list index, id to match, load id or
     * account number.
     */
    public final int arg;
    public final Object first;
    public final Object second;

    /**
     * Fixes kind 22. arg then serves as the account passed to ConnectionsManager.getInstance.
     */
    public TurboE(int arg, ResultCallback first, WalletAccount second) {
        this.kind = 22;
        this.arg = arg;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CopyOnWriteArraySet listeners = (CopyOnWriteArraySet) this.first;
                ListenerSet.Event event = (ListenerSet.Event) this.second;
                // Hands the listener set, arg and event to ListenerSet.a.
                ListenerSet.a(listeners, this.arg, event);
                break;
            case 1:
                DrmSessionEventListener.EventDispatcher.c((DrmSessionEventListener.EventDispatcher) this.first, (DrmSessionEventListener) this.second, this.arg);
                break;
            case 2:
                // second stays uncast here and is passed to DeviceProfileWriter.a as a plain
                // Object.
                DeviceProfileWriter.a((DeviceProfileWriter) this.first, this.arg, this.second);
                break;
            case 3:
                TableEditorView tableView = (TableEditorView) this.first;
                TL_iv.pageTableCell cell = (TL_iv.pageTableCell) this.second;
                // The cell may have no view. In that case the branch does nothing.
                TableCellView cellView = tableView.getGrid().findCellView(cell);
                if (cellView != null) {
                    CellEditText editText = cellView.editText;
                    editText.activate();
                    int length = editText.length();
                    // Clamps arg into 0..length so the cursor stays inside the text: arg 12 on
                    // length 5 selects 5, and arg -3 selects 0.
                    editText.setSelection(Math.max(0, Math.min(this.arg, length)));
                    break;
                }
                break;
            case 4:
                ItemClickAction action = (ItemClickAction) this.first;
                ListItem item = (ListItem) this.second;
                ItemListView listView = action.owner;
                // With no listener set, the click is dropped and the label is left alone.
                if (listView.listener != null) {
                    // Passes the item's label and an empty string to ItemListView.setText before
                    // the listener sees the item and arg.
                    ItemListView.setText(item.label, "");
                    ((ItemListener) listView.listener).onItemClick(item, this.arg);
                    break;
                }
                break;
            case 5:
                CameraView.applySurfaceTexture((CameraView) this.first, (SurfaceTexture) this.second, this.arg);
                break;
            case 6:
                NativeInstance.dispatchMessage((NativeInstance) this.first, this.arg, (String) this.second);
                break;
            case 7:
                VoIPService.handleEvent((VoIPService) this.first, (String) this.second, this.arg);
                break;
            case 8:
                org.telegram.ui.Adapters.QueryResultsAdapter.onQueryResult((org.telegram.ui.Adapters.QueryResultsAdapter) this.first, this.arg, (String) this.second);
                break;
            case 9:
                Painting.applyShape((Painting) this.first, (Shape) this.second, this.arg);
                break;
            case 10:
                LPhotoPaintView.selectShape((LPhotoPaintView) this.first, (Brush.Shape) this.second, this.arg);
                break;
            case 11:
                ChatCustomReactionsEditActivity.applyEmojiSpan((ChatCustomReactionsEditActivity) this.first, (AnimatedEmojiSpan) this.second, this.arg);
                break;
            case 12:
                ((StoryKeyIndex) this.first).indexByKey.put((String) this.second, this.arg);
                break;
            case 13:
                Object first = this.first;
                AlbumCallback callback = (AlbumCallback) this.second;
                // Any other response, including null, reports a null album.
                if (first instanceof TL_stories.TL_albums) {
                    ArrayList<TL_stories.TL_storyAlbum> albums = ((TL_stories.TL_albums) first).albums;
                    int size = albums.size();
                    int index = 0;
                    TL_stories.TL_storyAlbum album;
                    // A linear scan finds the first album whose album_id equals arg, and reaching
                    // the end reports null. For example, ids [4, 9, 9] with arg 9 return the album
                    // at index 1.
                    do {
                        if (index >= size) {
                            callback.onResult(null);
                            return;
                        }
                        album = albums.get(index);
                        ++index;
                    } while (album.album_id != this.arg);
                    callback.onResult(album);
                } else {
                    callback.onResult(null);
                }
                break;
            case 14:
                StoryRequestTracker tracker = (StoryRequestTracker) this.first;
                TLRPC.TL_error error = (TLRPC.TL_error) this.second;
                // The id always leaves loadingIds. update runs only when there was no error and
                // the id was still in pendingIds.
                tracker.loadingIds.remove(this.arg);
                if (error == null && tracker.pendingIds.remove(this.arg)) {
                    tracker.update();
                    break;
                }
                break;
            case 15:
                StoriesPagerLoader loader = (StoriesPagerLoader) this.first;
                ArrayList items = (ArrayList) this.second;

                StoriesContainer container = loader.container;
                StoriesPager pager = container.pager;
                int pageType = container.pageType;
                // The pager takes the new list and the container's page type before the adapter
                // reset below, so the rebuilt pages see both.
                pager.items = items;
                pager.pageType = pageType;
                // Re-attach the adapter so the pager rebuilds its pages.
                pager.setAdapter(null);
                pager.setAdapter(pager.adapter);
                // After the rebuild, moves to page arg and only then marks the pager ready.
                pager.setCurrentItem(this.arg);
                pager.ready = true;
                break;
            case 16:
                FfmpegAudioWaveformLoader.deliverText((FfmpegAudioWaveformLoader) this.first, (String) this.second, this.arg);
                break;
            case 17:
                FfmpegAudioWaveformLoader.deliverWaveform((FfmpegAudioWaveformLoader) this.first, (short[]) this.second, this.arg);
                break;
            case 18:
                org.telegram.ui.Stories.recorder.RecorderPaintView paintView = (org.telegram.ui.Stories.recorder.RecorderPaintView) this.first;
                Brush.Shape shape = (Brush.Shape) this.second;
                // Reads the active brush before switching. shapeSelected is set only when a shape
                // brush was already active, and this branch never clears it.
                if (paintView.renderView.getCurrentBrush() instanceof Brush.Shape) {
                    paintView.shapeSelected = true;
                }
                paintView.onBrushSelected(shape);
                paintView.toolsView.animatePlusToIcon(this.arg);
                break;
            case 19:
                IdsLoader idsLoader = (IdsLoader) this.first;
                HashSet ids = (HashSet) this.second;
                // Copies the set into a list, runs loadByIds on the current thread, and posts the
                // results with arg and code 12 to the UI thread in a kq0.
                ArrayList idList = new ArrayList<>(ids);
                ArrayList results = idsLoader.loadByIds(idList);
                AndroidUtilities.runOnUIThread(new kq0(this.arg, results, 12));
                break;
            case 20:
                ((WaveformReceiver) this.first).onWaveform((short[]) this.second, this.arg);
                break;
            case 21:
                StreamCheckTask task = (StreamCheckTask) this.first;
                StreamPart part = (StreamPart) this.second;
                SandboxExecutors executors = task.executors;
                // Fails the executors with a fixed message when isInvalid flags the part for arg.
                // Otherwise nothing happens.
                if (executors.isInvalid(part, this.arg)) {
                    executors.fail("invalid streaming JSON");
                }
                break;
            case 22:
                WalletAccount walletAccount = (WalletAccount) this.second;
                ConnectionsManager connectionsManager = ConnectionsManager.getInstance(this.arg);
                // Sends a getOnrampProviders request on the account's connection. The result goes
                // to a TurboL that holds the callback, wallet account and connection manager.
                connectionsManager.sendRequestTyped(new TL_toncenter.getOnrampProviders(), new androidx.arch.core.executor.TurboA(5), new TurboL((ResultCallback) this.first, walletAccount, connectionsManager));
                break;
            case 23:
                TL_wallet.walletTransaction[] transactions = (TL_wallet.walletTransaction[]) this.second;
                Context context = (Context) this.first;
                // Reads only the first transaction, so the array must not be empty. An empty or
                // null hash opens nothing.
                String txHash = transactions[0].tx_hash;
                if (!TextUtils.isEmpty(txHash)) {
                    String explorerUrl = AccountController.getInstance(this.arg).explorerUrl;
                    // An empty explorer URL falls back to a fixed base, and a base without a
                    // trailing slash gets one. "transaction/" and the URI-encoded hash then always
                    // follow exactly one slash.
                    if (TextUtils.isEmpty(explorerUrl)) {
                        explorerUrl = "https://tonviewer.com/";
                    } else if (!explorerUrl.endsWith("/")) {
                        explorerUrl = explorerUrl.concat("/");
                    }
                    LinkOpener.openUrl(context, android.support.v4.media.TurboK.x(explorerUrl, "transaction/").append(Uri.encode(txHash)).toString(), false);

                }
                break;
            case 24:
                WalletImageLoader imageLoader = (WalletImageLoader) this.first;
                Bitmap[] bitmaps = (Bitmap[]) this.second;
                // Only apply the result of the latest load.
                if (imageLoader.loadId == this.arg) {
                    imageLoader.setBitmaps(bitmaps);
                    imageLoader.onLoaded.run();
                }
                break;
            case 25:
                InputFieldsForm form = (InputFieldsForm) this.first;
                InputFieldView field = (InputFieldView) this.second;
                // Focuses the field after arg, or hides the keyboard when arg is the last field.
                // With 3 fields, arg 1 focuses index 2 and arg 2 hides the keyboard.
                int nextIndex = this.arg + 1;
                ArrayList<InputFieldView> fields = form.fields;
                if (nextIndex < fields.size()) {
                    fields.get(nextIndex).editText.requestFocus();
                } else {
                    AndroidUtilities.hideKeyboard(field);
                }
                break;
            case 26:
                InputFieldsPage page = (InputFieldsPage) this.first;
                InputFieldView pageField = (InputFieldView) this.second;
                // Applies the same focus-advance rule as the form branch, to the page's field
                // list.
                int nextPageIndex = this.arg + 1;
                ArrayList<InputFieldView> pageFields = page.fields;
                if (nextPageIndex < pageFields.size()) {
                    pageFields.get(nextPageIndex).editText.requestFocus();
                } else {
                    AndroidUtilities.hideKeyboard(pageField);
                }
                break;
            case 27:
                // Each array is a one-slot holder. Resetting the slots to -1 and null after
                // cleanup makes a second run cancel and unregister nothing.
                int[] requestIds = (int[]) this.first;
                EventObserver[] observers = (EventObserver[]) this.second;
                int currentAccount = this.arg;
                if (requestIds[0] >= 0) {
                    ConnectionsManager.getInstance(currentAccount).cancelRequest(requestIds[0], true);
                    requestIds[0] = -1;
                }
                if (observers[0] != null) {
                    EventCenter.getInstance(currentAccount).removeObserver(59, observers[0]);
                    observers[0] = null;
                }
                break;
            case 28:
                BotWebViewLauncher launcher = (BotWebViewLauncher) this.first;
                TLObject response = (TLObject) this.second;
                // Responses of any other type, including null, are ignored.
                if (response instanceof TLRPC.TL_webViewResultUrl) {
                    TLRPC.TL_webViewResultUrl resultUrl = (TLRPC.TL_webViewResultUrl) response;
                    launcher.queryId = resultUrl.query_id;
                    WebBrowserView webView = launcher.webView;
                    String url = resultUrl.url;
                    boolean sameOrigin = resultUrl.same_origin;
                    // Stores query_id on the launcher before opening the URL with arg, url and
                    // same_origin, then posts onUrlOpened to the UI thread.
                    webView.openUrl(this.arg, url, sameOrigin);
                    AndroidUtilities.runOnUIThread(launcher.onUrlOpened);
                }
                break;
            default:
                ChatLinksStore linksStore = (ChatLinksStore) this.first;
                TL_account.TL_businessChatLink link = (TL_account.TL_businessChatLink) this.second;
                // Inserts the link at index arg, then posts event 125 to the EventCenter of the
                // store's account.
                linksStore.links.add(this.arg, link);
                EventCenter.getInstance(linksStore.account).post(125);
        }
    }

    /**
     * Takes the same fields as the constructor below, with arg before second instead of after it.
     */
    public TurboE(Object first, int arg, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.arg = arg;
        this.second = second;
    }

    public TurboE(Object first, Object second, int arg, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.arg = arg;
    }
}
