/*
 * Checks a remote text file for a newer version and, when one is listed, shows a bottom-anchored
 * update dialog that can open a web page. Updater is the entry point: it checks connectivity, then
 * runs checkForUpdate on a one-off background thread, which downloads and parses key=value lines
 * and posts showUpdateDialog to the main thread. The dialog's layout, view ids and animation style
 * are looked up by name at runtime through getResource, so they must exist in the host app's
 * resources. No state is kept between calls, and each call starts its own thread.
 */
package rc.telegram.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Updater {
    /**
     * A null context returns silently, and with no active connection nothing is scheduled.
     */
    public static void Updater(Context context) {
        if (context == null) {
            return;
        }
        if (isNetworkAvailable(context)) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> checkForUpdate(context));
            // shutdown does not cancel the queued task; it lets it run and then ends the thread,
            // so the executor is not leaked.
            executor.shutdown();
        }
    }

    private static void checkForUpdate(Context context) {
        try {
            URL url = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The update URL is stored Base64-encoded and decoded as UTF-8 at runtime.
                url = new URL(new String(
                        Base64.getDecoder().decode("aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL1NhaGl0eWEwMDAvVGVsZS1NYXgvcmVmcy9oZWFkcy9tYWluL1VwZGF0ZS50eHQ="),
                        StandardCharsets.UTF_8));
            }

            // java.util.Base64 is only available from API 26 on
            if (url == null) {
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = null;

            String line;
            String versionName = null;
            String webpageUrl = null;
            String dialogTitle = null;

            try {
                connection.connect();

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // Only lines that start exactly with a known prefix are used, and the value is the
                // rest of the line, untrimmed; if a key repeats, the last line wins.
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("versionName=")) {
                        versionName = line.substring("versionName=".length());
                    } else if (line.startsWith("webpageUrl=")) {
                        webpageUrl = line.substring("webpageUrl=".length());
                    } else if (line.startsWith("dialogTitle=")) {
                        dialogTitle = line.substring("dialogTitle=".length());
                    }
                }
            } finally {
                // Closing in finally releases the stream and connection even when reading throws;
                // the IOException still reaches the outer catch.
                if (reader != null) {
                    reader.close();
                }
                connection.disconnect();
            }

            // All three keys must be present, otherwise no dialog is shown.
            if (versionName != null && webpageUrl != null && dialogTitle != null) {
                try {
                    // Versions compare as floats against 5.0: "5.1" gives 5.1 > 5.0 and shows the
                    // dialog, "5.0" does not, and a non-numeric value throws
                    // NumberFormatException, which is caught here.
                    if (Float.parseFloat(versionName) > Float.parseFloat("5.0")) {
                        final String finalWebpageUrl = webpageUrl;
                        final String finalDialogTitle = dialogTitle;
                        // Dialogs must be built on the UI thread, so the call is posted to the
                        // main looper instead of running on the executor thread.
                        new Handler(context.getMainLooper()).post(() -> showUpdateDialog(context, finalDialogTitle, finalWebpageUrl));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that type and name exists in the app's package.
     */
    private static int getResource(Context context, String defType, String name) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    // A check to see whether network is available
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static void showUpdateDialog(Context context, String dialogTitle, final String webpageUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back presses and outside touches won't close it; only the two buttons dismiss the
        // dialog.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background be what
            // appears.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setGravity(Gravity.BOTTOM);

            // Apply Animation
            dialog.getWindow().setWindowAnimations(getResource(context, "style", "DialogAnimation"));
        }

        // Inflate Layout
        View dialogView = LayoutInflater.from(context).inflate(getResource(context, "layout", "dialog_update"), null);

        TextView titleView = dialogView.findViewById(getResource(context, "id", "dialog_title"));
        titleView.setText(dialogTitle);

        LinearLayout updateButton = dialogView.findViewById(getResource(context, "id", "update_button"));
        LinearLayout cancelButton = dialogView.findViewById(getResource(context, "id", "cancel_button"));
        // Opens webpageUrl with ACTION_VIEW, so any app that handles the link, usually a browser,
        // shows it.
        updateButton.setOnClickListener(v -> {
            // Start Update
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(webpageUrl));
            context.startActivity(intent1);
            dialog.dismiss();
        });

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        dialog.setView(dialogView);

        Objects.requireNonNull(dialog.getWindow()).setGravity(Gravity.BOTTOM);

        // Show the dialog
        dialog.show();
    }
}
