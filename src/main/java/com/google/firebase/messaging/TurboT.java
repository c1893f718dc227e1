/*
 * One class that implements many unrelated callback interfaces, plus static helpers that return
 * constants, casts, a directory listing and a code highlighter. An instance carries only the tag
 * a, which some methods use to pick their behavior: apply builds format placeholders, get and set
 * move a FloatingWindow along x or y, and createConnection picks a TopicSubscriptionClient
 * factory. The other methods ignore a.
 */
package com.google.firebase.messaging;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.RenderNode;
import android.graphics.Typeface;
import android.icu.text.RelativeDateTimeFormatter;
import android.util.Log;
import android.view.View;

import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.pnv.l;

import j$.util.stream.Stream;
import j$.util.stream.Stream$VivifiedWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.telegram.messenger.AppContextHolder;
import org.telegram.messenger.ItemCallback;
import org.telegram.messenger.ReturnCallback;
import org.telegram.messenger.StateFlags;
import org.telegram.messenger.TypefaceHolder;
import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.SimpleFloatPropertyCompat;
import org.telegram.ui.Components.UItem;
import org.telegram.utils.code.highlight.PrismaHighlighter;

public final class TurboT
        implements TopicSubscriptionClient.HttpConnectionFactory, OnCompleteListener, OnFailureListener, CastStateListener,
        ItemCallback, Vector.TLDeserializer, SimpleFloatPropertyCompat.Getter, SimpleFloatPropertyCompat.Setter,
        ReturnCallback, OnSuccessListener, AlertDialog.OnButtonClickListener {
    public final int a;

    public TurboT(int a) {
        this.a = a;
    }

    /**
     * The fragment is not stored; only the tag is kept.
     */
    public TurboT(BaseFragment fragment, int n) {
        this.a = n;
    }

    /**
     * This getter, g and c return fixed enum constants and touch no instance state.
     */
    public static RelativeDateTimeFormatter.RelativeUnit i() {
        return RelativeDateTimeFormatter.RelativeUnit.MINUTES;
    }

    /**
     * Files.list throws IOException if the directory cannot be opened, and its stream keeps the
     * directory open until that stream is closed.
     */
    public static Stream h(Path path) throws IOException {
        return Stream$VivifiedWrapper.convert(Files.list(path));
    }

    public static RelativeDateTimeFormatter.RelativeUnit g() {
        return RelativeDateTimeFormatter.RelativeUnit.SECONDS;
    }

    /**
     * This cast and the one in d throw ClassCastException for another type; null passes through
     * unchanged.
     */
    public static RenderNode f(Object obj) {
        return (RenderNode) obj;
    }

    public static BlendMode d(Object obj) {
        return (BlendMode) obj;
    }

    // Reads the bundled grammar data and builds a highlighter from it.
    public static highlight.CodeHighlighter b() throws IOException {
        // A missing asset makes open() throw before any cleanup is set up; after that point the
        // asset stream is closed on both the success and the failure paths.
        InputStream open = AppContextHolder.context.getAssets().open("grammars.dat");
        byte[] dataBytes;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Throwable primary = null;
            try {
                // Copies in 8192-byte chunks until read returns -1 at end of stream, so an asset
                // of any length is read whole, and an empty asset gives a zero-length array.
                byte[] buf = new byte[8192];

                while (true) {
                    int n = open.read(buf);
                    if (n == -1) {
                        break;
                    }
                    os.write(buf, 0, n);
                }
                dataBytes = os.toByteArray();
            } catch (Throwable e) {
                primary = e;
                throw e;
            } finally {
                // The buffer stream is closed whether or not copying failed. A close error is
                // added as suppressed to the copy error, and is dropped when copying succeeded.
                try {
                    os.close();
                } catch (Throwable closeError) {
                    if (primary != null) {
                        primary.addSuppressed(closeError);
                    }
                }
            }
        } catch (Throwable e) {
            // On any failure the asset stream is also closed, its own close error is attached as
            // suppressed, and the original error is rethrown.
            if (open != null) {
                try {
                    open.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }
            throw e;
        }
        // Reached only on success; a close failure here propagates as IOException.
        open.close();

        // The highlighter is built only after the whole asset is in memory.
        PrismaHighlighter languageLoader = new PrismaHighlighter(dataBytes);
        highlight.CodeHighlighter highlighter = new highlight.CodeHighlighter(languageLoader);
        return highlighter;
    }

    public static Bitmap.CompressFormat c() {
        return Bitmap.CompressFormat.WEBP_LOSSY;
    }

    @Override // org.telegram.ui.ActionBar.AlertDialog.OnButtonClickListener
    public void onClick(AlertDialog dialog, int i) {
        // Every button dismisses the dialog; the index i is not read.
        dialog.dismiss();
    }

    @Override // com.google.android.gms.cast.framework.CastStateListener
    public void onCastStateChanged(int i) {
        Log.d("CAST_STATE", "onCastStateChanged " + i);
    }

    @Override // org.telegram.messenger.ReturnCallback
    public Object apply(Object value) {
        // With tag 17 the placeholder is a plain %s whatever the index. Otherwise the zero-based
        // index becomes a one-based positional placeholder: 0 gives %1$s and 2 gives %3$s, and a
        // null value throws NullPointerException when unboxed.
        Integer index = (Integer) value;
        switch (this.a) {
            case 17:
                Typeface typeface = TypefaceHolder.typeface;
                return "%s";
            default:
                return "%" + (index.intValue() + 1) + "$s";
        }
    }

    @Override // org.telegram.ui.Components.SimpleFloatPropertyCompat.Getter
    public float get(Object target) {
        // Tag 11 reads positionX; every other tag reads positionY.
        switch (this.a) {
            case 11:
                return ((floating.FloatingWindow) target).positionX;
            default:
                return ((floating.FloatingWindow) target).positionY;
        }
    }

    @Override // org.telegram.ui.Components.SimpleFloatPropertyCompat.Setter
    public void set(Object target, float f) {
        // Tag 12 writes x and other tags write y. The float position is stored first, then
        // truncated toward zero into the layout params (12.7 becomes 12, -3.7 becomes -3) before
        // updatePosition is called.
        switch (this.a) {
            case 12:
                floating.FloatingWindow window = (floating.FloatingWindow) target;
                window.positionX = f;
                window.layoutParams.x = (int) window.positionX;
                window.updatePosition();
                return;
            default:
                floating.FloatingWindow window2 = (floating.FloatingWindow) target;
                window2.positionY = f;
                window2.layoutParams.y = (int) window2.positionY;
                window2.updatePosition();
                return;
        }
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public void onComplete(Task task) {
        // Completion and failure go to two overloads of l.a, one with the task and one with the
        // exception.
        l.a(task);
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public void onFailure(Exception exc) {
        l.a(exc);
    }

    @Override // org.telegram.messenger.ItemCallback
    public Boolean onItem(UItem item, View view, Integer num, Float f, Float f2) {
        // Both branches return false, so every tag reports false for every item.
        switch (this.a) {
            case 5:
                return false;
            default:
                return false;
        }
    }

    @Override // com.google.firebase.messaging.TopicSubscriptionClient.HttpConnectionFactory
    public HttpURLConnection createConnection(URL url) throws IOException {
        // Tag 0 uses TopicSubscriptionClient.a; any other tag uses TopicSubscriptionClient.b.
        switch (this.a) {
            case 0:
                return TopicSubscriptionClient.a(url);
            default:
                return TopicSubscriptionClient.b(url);
        }
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public void onSuccess(Object obj) {
        Void result = (Void) obj;
        boolean enabled = StateFlags.enabled;
    }

    @Override // org.telegram.tgnet.Vector.TLDeserializer
    public TLObject deserialize(InputSerializedData inputSerializedData, int i, boolean z) {
        // Ignores a; each element is read as a TLRPC.MessageReplyHeader, with i and z passed
        // through unchanged.
        return TLRPC.MessageReplyHeader.TLdeserialize(inputSerializedData, i, z);
    }
}
