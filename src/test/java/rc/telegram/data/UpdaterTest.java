/*
 * Drives Updater.Updater against a local HTTP server that serves a written update text, then
 * inspects the dialog that results. Each check writes the text to a fresh temporary file, resets
 * the recorded dialogs and routes https to the server. It then starts the run and pumps the main
 * looper until a dialog appears and the expected number of requests has been answered, or until a
 * deadline passes. The tests cover a newer version with working buttons, missing keys, a version
 * that is not newer or not a number, repeated keys, and having no active network.
 */
package rc.telegram.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import custom.notiy.MainActivity;
import custom.notiy.R;
import stubs.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the update check against the given update text; returns the dialog it showed, if any. */
    private Dialog check(String text) throws Exception {
        // One expected request: the check fails unless exactly one request is served during the
        // run.
        return check(text, 1, () -> Updater.Updater(app));
    }

    /** Serves the update text to the given requests that start runs, then waits for a dialog. */
    private Dialog check(String text, int requests, Runnable start) throws Exception {
        File file = new File(folder.newFolder(), "update.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Clears dialogs from earlier checks in the same test, so getLatestDialog can only return
        // one shown during this run.
        ShadowDialog.reset();
        try (LocalFileServer server = new LocalFileServer(file).route()) {
            start.run();
            // The loop ends when a dialog exists and every expected request has been served, or
            // when the 10 second deadline passes.
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end
                    && (ShadowDialog.getLatestDialog() == null || server.served() < requests)) {
                // Once every request is answered, the deadline shrinks to 500 ms, so a run that
                // shows no dialog ends quickly; for example, with 9.8 s left, only 0.5 s remain.
                if (server.served() == requests && end - System.currentTimeMillis() > 500) {
                    end = System.currentTimeMillis() + 500;
                }
                // Runs work posted to the main thread, so results handed back from the fetch can
                // show the dialog; the sleep gives the background fetch time.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Checked while the server is still open: too few requests means the run never
            // fetched, and too many means extra fetches were made.
            assertEquals(requests, server.served());
        }
        // Null when no dialog showed, because the shadow was reset above.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchingTheAppShowsTheDialogOfANewerVersionWhoseButtonsWork() throws Exception {
        // An array, so the lambda can store the activity; its started intents are read later.
        Activity[] launched = new Activity[1];
        // MainActivity fetches its notification too, so two requests are answered.
        Runnable launch = () -> launched[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = check("versionName=5.1\nwebpageUrl=https://example.org/get\ndialogTitle=Update ready\n", 2, launch);

        assertEquals("Update ready", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // Not cancelable: back presses and outside touches cannot dismiss it, so only its buttons
        // can.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.update_button).performClick();
        // The update button must open the text's webpageUrl as a VIEW intent and close the dialog.
        Intent opened = shadowOf(launched[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/get", opened.getDataString());
        assertFalse(dialog.isShowing());

        // A second launch with another newer version; cancel must close the dialog without
        // starting any activity.
        Dialog again = check("versionName=6\nwebpageUrl=https://example.org/get\ndialogTitle=Again\n", 2, launch);
        again.findViewById(R.id.cancel_button).performClick();
        assertFalse(again.isShowing());
        assertNull(shadowOf(launched[0]).getNextStartedActivity());
    }

    @Test
    public void noDialogWithoutANewerVersionOrAllThreeKeys() throws Exception {
        // In turn: 5.0 is not newer, webpageUrl is missing, and "five" is not a number, so none of
        // the three may show a dialog.
        assertNull(check("versionName=5.0\nwebpageUrl=https://example.org/get\ndialogTitle=Same\n"));
        assertNull(check("versionName=5.1\ndialogTitle=No page\n"));
        assertNull(check("versionName=five\nwebpageUrl=https://example.org/get\ndialogTitle=Bad\n"));
    }

    @Test
    public void theLastLineOfAKeyWins() throws Exception {
        // The later versionName=4.9 replaces 9, so no dialog shows; in the next text the lowercase
        // key counts as a different key, which leaves 5.01.
        assertNull(check("versionName=9\nwebpageUrl=u\ndialogTitle=t\nversionName=4.9\n"));
        assertTrue(check("versionname=9\nversionName=5.01\nwebpageUrl=u\ndialogTitle=t\n").isShowing());
    }

    @Test
    public void withoutANetworkNothingIsFetched() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the updater must make no request at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        File file = folder.newFile("update.txt");
        try (LocalFileServer server = new LocalFileServer(file).route()) {
            Updater.Updater(app);
            // A fixed wait, since no dialog is expected that could end a loop early.
            Thread.sleep(300);
            assertEquals(0, server.served());
        }
    }
}
