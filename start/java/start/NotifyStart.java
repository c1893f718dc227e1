/*
 * Acts as a runnable entry point rather than a check: it asserts nothing and only prints what the
 * app produced from the files given in -Dfiles.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import custom.notiy.MainActivity;
import custom.notiy.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.LocalFileServer;

/**
 * The start: launches MainActivity under Robolectric with both of its fetches served from the
 * files named by -Dfiles (the update text first, then the notification JSON, then any image it
 * names), waits until they are answered, and prints each notification posted and then the update
 * dialog's title, or that no dialog showed.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyStart {

    @Test
    public void start() throws Exception {
        // The list is split on commas with no trimming, so a space next to a comma becomes part of
        // a path; without -Dfiles, getProperty returns null and split throws.
        String[] names = System.getProperty("files").split(",");
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(names[i]);
        }
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each request gets the file whose name ends its path, and any other path gets the first
        // file, so the order of -Dfiles matters.
        try (LocalFileServer server = new LocalFileServer(files).route()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            long end = System.currentTimeMillis() + 10_000;
            // Waits up to 10 s for both a notification and a dialog to exist.
            while (System.currentTimeMillis() < end
                    && (shadowOf(manager).size() == 0 || ShadowDialog.getLatestDialog() == null)) {
                // Once at least as many requests as files have been served, the deadline is cut to
                // 1 s, which still leaves time for a post that follows the last response; for
                // example, three files served with 8 s left leave 1 s.
                if (server.served() >= files.length && end - System.currentTimeMillis() > 1_000) {
                    end = System.currentTimeMillis() + 1_000;
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        // Read after the server has closed; anything posted later is not printed.
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        if (posted.isEmpty()) {
            System.out.println("No notification posted.");
        }
        for (Notification n : posted) {
            System.out.println("title:   " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("text:    " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            String template = n.extras.getString(Notification.EXTRA_TEMPLATE);
            // The template is a style class name; the part after '$' is the nested class name, so
            // Notification$BigTextStyle prints BigTextStyle, and a name without '$' prints whole
            // because indexOf gives -1.
            System.out.println("style:   " + (template == null ? "default" : template.substring(template.indexOf('$') + 1)));
            // Actions are null when none were added, hence the check.
            if (n.actions != null) {
                for (Notification.Action action : n.actions) {
                    System.out.println("action:  " + action.title);
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            System.out.println("No update dialog shown.");
        } else {
            TextView title = dialog.findViewById(R.id.dialog_title);
            System.out.println("Update dialog: " + title.getText());
        }
    }
}
