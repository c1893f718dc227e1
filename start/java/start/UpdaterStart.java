package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import custom.notiy.R;
import rc.telegram.data.Updater;
import stubs.LocalFileServer;

/**
 * Start (b): calls Updater.Updater on the application context with its fetch served from the
 * update text named by -Dfile, and prints the dialog's title, or that no dialog was shown.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (LocalFileServer server = new LocalFileServer(new File(System.getProperty("file"))).route()) {
            Updater.Updater(app);
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end && ShadowDialog.getLatestDialog() == null) {
                if (server.served() > 0 && end - System.currentTimeMillis() > 1_000) {
                    end = System.currentTimeMillis() + 1_000;
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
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
