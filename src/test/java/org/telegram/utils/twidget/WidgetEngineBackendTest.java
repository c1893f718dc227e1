/*
 * Checks the backend that serves a widget engine's upcalls. Where it can, it measures and formats
 * locally; everything else goes over a Binder to a client in another process. The client here is a
 * Binder whose onTransact decodes each transaction code and logs a line. Each test then compares
 * the backend's return values with the calls that crossed the Binder. Covered are font creation,
 * local and remote text widths, chunked measuring of long text, data-URI images, locale number
 * symbols and splitting of large payloads.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WidgetEngineCallback;
import unnamed.WidgetEngineCallbackProxy;

/** The engine's upcalls, as libtwidget makes them, reaching a client in another process. */
@RunWith(RobolectricTestRunner.class)
public class WidgetEngineBackendTest {

    /** The client's side of the callback: answers fonts and widths, records the rest. */
    static final class Client extends Binder {
        final List<String> calls = new ArrayList<>();
        /**
         * Six floats returned for code 1; the last font check swaps in a two-element array.
         */
        float[] fontMetrics = {-11f, 3f, -13f, 4f, 0f, 5f};

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Each reply begins with writeNoException, since AIDL-style proxies read that header
            // before any result.
            data.enforceInterface(WidgetEngineCallback.DESCRIPTOR);
            reply.writeNoException();
            switch (code) {
                case 1:
                    reply.writeFloatArray(fontMetrics);
                    calls.add("createFont " + data.readInt());
                    break;
                case 6:
                    calls.add("putImage " + data.readInt() + " " + data.readInt() + "x" + data.readInt() + " " + length(data.createByteArray()));
                    break;
                case 7:
                    calls.add("record " + length(data.createByteArray()));
                    break;
                case 9:
                    calls.add("selectableText " + length(data.createByteArray()));
                    break;
                case 12:
                    calls.add("textWidth " + data.readInt());
                    // The client answers a width equal to the byte count, so "abc" measures 3.
                    reply.writeFloat(data.createByteArray().length);
                    break;
                case 13:
                    calls.add("sendPart " + length(data.createByteArray()));
                    break;
                default:
                    calls.add("code " + code);
            }
            return true;
        }

        private static int length(byte[] bytes) {
            // -1 marks a null array, which the final record call after the parts carries.
            return bytes == null ? -1 : bytes.length;
        }
    }

    private final Client client = new Client();
    private final WidgetEngineBackend backend = new WidgetEngineBackend(new WidgetEngineCallbackProxy(client), 2f);

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void fontsAreMeasuredHereAndUnknownOnesByTheClient() {
        // Creating a font returns exactly the client's metrics, and the int the backend sends with
        // the request is 1.
        assertArrayEquals(client.fontMetrics, backend.createFont(utf8("sans-serif"), 14f, 400, false, utf8("")), 0f);
        assertEquals(List.of("createFont 1"), client.calls);

        // Font 1 is measured locally: the longer text is wider, and no new client call appears.
        float local = backend.textWidth(1, utf8("Widget text"));
        float shorter = backend.textWidth(1, utf8("Widget"));
        assertTrue(local > shorter && shorter > 0);
        assertEquals(1, client.calls.size());

        // Font 7 is measured by the client, which returns the byte length 3. A null text returns 0
        // without a call.
        assertEquals(3f, backend.textWidth(7, utf8("abc")), 0f);
        assertEquals("textWidth 7", client.calls.get(1));
        assertEquals(0f, backend.textWidth(7, null), 0f);
        assertEquals(2, client.calls.size());

        // Metrics of the wrong length make createFont return null.
        client.fontMetrics = new float[]{1f, 2f};
        assertNull(backend.createFont(utf8("serif"), 12f, 700, false, utf8("")));
    }

    @Test
    public void aLongTextIsMeasuredInPieces() {
        // 300 * 1024 = 307200 bytes. The client returns each piece's byte count, so the summed
        // width equals the full length only if the pieces cover the text exactly once; five calls
        // mean five pieces.
        String text = "x".repeat(300 * 1024);

        assertEquals(text.length(), backend.textWidth(9, utf8(text)), 0f);
        assertEquals(5, client.calls.size());
    }

    @Test
    public void aDataImageIsDecodedAndItsPixelsSentToTheClient() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 3x2 ARGB PNG is embedded as base64 in a data URI.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        String uri = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());

        assertArrayEquals(new float[]{3f, 2f}, backend.loadImage(4, utf8(uri)), 0f);
        // The result holds width and height. 24 bytes is 3 x 2 pixels at 4 bytes each.
        assertEquals(List.of("putImage 4 3x2 24"), client.calls);

        // A network URL is not loaded, and nothing is sent to the client.
        assertNull(backend.loadImage(5, utf8("https://example.org/a.png")));
        assertEquals(1, client.calls.size());
    }

    @Test
    public void intlDataFollowsTheLocale() throws Exception {
        // German formatting uses a comma for decimals and a dot for grouping.
        JSONObject german = new JSONObject(new String(backend.formatIntl(utf8("de-DE")), StandardCharsets.UTF_8));
        assertEquals("de-DE", german.getString("locale"));
        assertEquals(",", german.getString("decimal"));
        assertEquals(".", german.getString("group"));

        // A null tag falls back to the JVM's default locale.
        JSONObject device = new JSONObject(new String(backend.formatIntl(null), StandardCharsets.UTF_8));
        assertEquals(Locale.getDefault().toLanguageTag(), device.getString("locale"));
    }

    @Test
    public void largePayloadsGoInPartsThenNull() {
        // 600 KiB is 614400 bytes, sent as 262144 + 262144 + 90112 in parts. The record call that
        // follows then carries a null payload, logged as -1.
        backend.record(new byte[600 * 1024], new byte[8], 1.5, 100, 50, 1f, 1f, 0, 0);
        assertEquals(List.of("sendPart 262144", "sendPart 262144", "sendPart 90112", "record -1"), client.calls);

        client.calls.clear();
        // A small payload goes in one call, with no parts.
        backend.selectableText(utf8("hello"));
        assertEquals(List.of("selectableText 5"), client.calls);
    }
}
