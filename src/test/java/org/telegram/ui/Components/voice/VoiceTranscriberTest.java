/*
 * Tests a transcriber that takes a file path and a time range, produces text and hands it to a
 * callback on the main thread. Results are cached under a key built from its inputs. Each test
 * starts a transcriber, runs the main looper, and then checks what the callback received and what
 * the cache holds.
 */
package org.telegram.ui.Components.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceTranscriberTest {

    /**
     * Holds onDone results as "text real" strings; partial updates are ignored.
     */
    private final List<String> done = new ArrayList<>();

    private VoiceTranscriber transcriber(String path, long end) {
        return new VoiceTranscriber(RuntimeEnvironment.getApplication(), path, 0, end, new VoiceTranscriber.Callback() {
            @Override public void onPartial(String text) { }
            @Override public void onDone(String text, boolean real) {
                // Fails the test if delivery happens on any thread other than the main one.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                done.add(text + " " + real);
            }
        });
    }

    @Test
    public void theTextArrivesOnceOnTheUiThreadAndIsCached() {
        VoiceTranscriber first = transcriber("/voice/a.ogg", 1500);
        // The key joins the path, start, end and a further 0 with "|".
        assertEquals("/voice/a.ogg|0|1500|0", first.getKey());
        first.start();
        // start does not call back right away; delivery waits until the main looper runs.
        assertTrue(done.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The demo text arrives with real set to false.
        assertEquals(List.of(VoiceTranscriber.DEMO_TEXT + " false"), done);
        assertTrue(first.isFinished());
        assertEquals(VoiceTranscriber.DEMO_TEXT, VoiceTranscriber.cached(first.getKey()));

        // Starting again after finishing delivers nothing more, so the count stays at 1.
        first.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, done.size());
        assertNull(VoiceTranscriber.cached(null));
    }

    @Test
    public void aCancelledTranscriberDeliversNothing() {
        VoiceTranscriber transcriber = transcriber("/voice/b.ogg", 900);
        transcriber.start();
        // Cancelling before the looper runs stops delivery and leaves no cached entry for the key.
        transcriber.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.isEmpty());
        assertNull(VoiceTranscriber.cached(transcriber.getKey()));
    }
}
