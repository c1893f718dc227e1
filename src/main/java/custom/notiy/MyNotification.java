/*
 * Fetches a JSON document from a fixed URL and, if it is enabled and not expired, posts a system
 * notification built from its fields. Work alternates between one shared background thread and the
 * main thread. FetchTask downloads and parses on the executor, then posts handleJson to the main
 * looper. handleJson either shows the notification directly or queues LoadImageTask back on the
 * same executor, which downloads the image and posts showNotification to the main looper. The
 * static dismissReceiver is registered on the application context before the first notification
 * and is cleared only by unregisterDismissReceiver.
 */
package custom.notiy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyNotification {

    /**
     * On Android O and later the channel is created once under this id, so its importance, lights
     * and vibration are fixed by the first call to createNotificationChannel.
     */
    private static final String CHANNEL_ID = "update_channel";
    private static final String CHANNEL_NAME = "تحديثات التطبيق";

    private static String TAG = "MyNotification";

    /**
     * A single worker thread, so the JSON fetch and any image download run one at a time in
     * submission order and stay off the main thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until the first notification is shown; shared by all calls, so the receiver is
     * registered at most once until unregisterDismissReceiver clears it.
     */
    private static DismissReceiver dismissReceiver;

    /**
     * Returns immediately; any network or parse failure is only logged, so callers get neither a
     * result nor an error.
     */
    public static void fetchAndShowNotification(Context context) {
        executor.execute(new FetchTask(context));
    }

    private static class FetchTask implements Runnable {
        private final Context context;

        FetchTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                URL url = new URL("https://raw.githubusercontent.com/example-user/Mynotificaton/refs/heads/main/Tele-notification.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 15 s to connect and 10 s between reads; exceeding
                // either throws and ends in the outer catch.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(10000);
                connection.connect();

                JSONObject json;
                try (InputStream inputStream = connection.getInputStream();
                     Scanner s = new Scanner(inputStream).useDelimiter("\\A")) {
                    String response = s.hasNext() ? s.next() : "";

                    json = new JSONObject(response);
                } finally {
                    // Disconnect runs whether reading or parsing succeeded, and before the JSON is
                    // handed on.
                    connection.disconnect();
                }

                // Posting to the main looper makes handleJson and showNotification run on the UI
                // thread rather than on the executor.
                new Handler(Looper.getMainLooper()).post(new ShowJsonTask(context, json));

            } catch (Exception e) {
                // Any failure, including malformed JSON, skips the notification with nothing but
                // this log.
                Log.e("MyNotification", "Error fetching notification data", e);
            }
        }

        private class ShowJsonTask implements Runnable {
            private final Context context;
            private final JSONObject json;

            ShowJsonTask(Context context, JSONObject json) {
                this.context = context;
                this.json = json;
            }

            @Override
            public void run() {
                handleJson(context, json);
            }
        }
    }

    private static void handleJson(Context context, JSONObject json) {
        try {
            // A missing or non-boolean enabled field counts as false, so the document must opt in
            // explicitly.
            boolean enabled = json.optBoolean("enabled", false);
            if (!enabled) return;

            String expires = json.optString("expires", null);
            // An absent key means no expiry; if the value parses, the notification is dropped once
            // the current local time is past it, and an unparseable value only logs a warning
            // while the notification still shows.
            if (expires != null) {
                try {
                    LocalDateTime expiryDate = LocalDateTime.parse(expires, DateTimeFormatter.ISO_DATE_TIME);
                    if (LocalDateTime.now().isAfter(expiryDate)) {
                        return;
                    }
                } catch (Exception e) {
                    Log.w("MyNotification", "Invalid expiration format", e);
                }
            }

            String title = json.optString("title", "تنبيه");
            String message = json.optString("message", "");
            // Sound and vibration default to on when their keys are absent; style defaults to
            // default, which matches none of the styles below and adds none.
            boolean playSound = json.optBoolean("sound", true);
            boolean vibrate = json.optBoolean("vibrate", true);
            String style = json.optString("style", "default");
            JSONArray actions = json.optJSONArray("actions");
            JSONArray lines = json.optJSONArray("lines");

            String imageUrl = json.optString("image", null);
            // An empty image string is treated like a missing one; otherwise the download is
            // queued on the shared executor because network access must stay off the main thread.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                executor.execute(
                        new LoadImageTask(imageUrl, context, title, message, actions, playSound, vibrate, style, lines)
                );
            } else {
                showNotification(context, title, message, actions, playSound, vibrate, null, style, lines);
            }

        } catch (Exception e) {
            Log.e("MyNotification", "Error handling JSON", e);
        }
    }

    /**
     * Carries every display field across the thread hop so the image download can finish before
     * the notification is built.
     */
    private static class LoadImageTask implements Runnable {
        private final String imageUrl;
        private final Context context;
        private final String title;
        private final String message;
        private final JSONArray actions;
        private final boolean playSound;
        private final boolean vibrate;
        private final String style;
        private final JSONArray lines;

        LoadImageTask(String imageUrl, Context context, String title, String message,
                      JSONArray actions, boolean playSound, boolean vibrate,
                      String style, JSONArray lines) {
            this.imageUrl = imageUrl;
            this.context = context;
            this.title = title;
            this.message = message;
            this.actions = actions;
            this.playSound = playSound;
            this.vibrate = vibrate;
            this.style = style;
            this.lines = lines;
        }

        @Override
        public void run() {
            // loadImage returns null on any failure, and the notification is then still shown,
            // just without a picture.
            final Bitmap bitmap = loadImage(imageUrl);

            new Handler(Looper.getMainLooper()).post(
                    new ShowImageTask(context, title, message, actions, playSound, vibrate, bitmap, style, lines)
            );
        }

        private class ShowImageTask implements Runnable {
            private final Context context;
            private final String title;
            private final String message;
            private final JSONArray actions;
            private final boolean playSound;
            private final boolean vibrate;
            private final Bitmap bitmap;
            private final String style;
            private final JSONArray lines;

            ShowImageTask(Context context, String title, String message,
                          JSONArray actions, boolean playSound, boolean vibrate,
                          Bitmap bitmap, String style, JSONArray lines) {
                this.context = context;
                this.title = title;
                this.message = message;
                this.actions = actions;
                this.playSound = playSound;
                this.vibrate = vibrate;
                this.bitmap = bitmap;
                this.style = style;
                this.lines = lines;
            }

            @Override
            public void run() {
                showNotification(context, title, message, actions, playSound, vibrate, bitmap, style, lines);
            }
        }
    }

    /**
     * Returns null on any exception; BitmapFactory.decodeStream can also yield null when the bytes
     * are not a decodable image.
     */
    private static Bitmap loadImage(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            try (InputStream inputStream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            Log.e("MyNotification", "Error loading image", e);
            return null;
        }
    }

    /**
     * Builds and posts one notification on the calling thread; largeIcon is used only by the
     * bigpicture style and is never set as the notification's large icon.
     */
    private static void showNotification(Context context, String title, String message,
                                         JSONArray actions, boolean playSound, boolean vibrate,
                                         Bitmap largeIcon, String style, JSONArray lines) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Ensures the channel exists before setChannelId refers to it; on older releases it does
        // nothing, and the sound and vibration set on the builder apply instead.
        createNotificationChannel(context, vibrate);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        if (playSound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            // Pattern values are milliseconds: wait 0, vibrate 400, pause 250, vibrate 400.
            builder.setVibrate(new long[]{0, 400, 250, 400});
        }

        // تطبيق النمط
        if ("bigtext".equalsIgnoreCase(style)) {
            // Style names compare case-insensitively; an unknown style, or bigpicture without a
            // bitmap, leaves the plain title-and-text layout.
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        } else if ("inbox".equalsIgnoreCase(style)) {
            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
            if (lines != null) {
                for (int i = 0; i < lines.length(); i++) {
                    // Each array entry becomes one line of the expanded view, and message becomes
                    // the summary shown below them.
                    inboxStyle.addLine(lines.optString(i));
                }
            }
            inboxStyle.setSummaryText(message);
            builder.setStyle(inboxStyle);
        } else if ("bigpicture".equalsIgnoreCase(style) && largeIcon != null) {
            builder.setStyle(new Notification.BigPictureStyle()
                    .bigPicture(largeIcon)
                    .setSummaryText(message));
        }

        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject actionObj = actions.optJSONObject(i);
                // Entries that are not JSON objects are skipped, and the index used as request
                // code still advances.
                if (actionObj == null) continue;

                String actionTitle = actionObj.optString("title", "فتح");
                String actionUrl = actionObj.optString("url", "");

                Intent actionIntent;
                // The array index serves as request code, so actions at different positions get
                // separate PendingIntents instead of overwriting each other.
                int requestCode = i;

                PendingIntent pendingIntent;
                // A title equal to the Arabic dismiss label turns the button into a broadcast to
                // DismissReceiver; any other title opens its url, where a missing url parses to an
                // empty Uri.
                if ("تجاهل".equalsIgnoreCase(actionTitle)) {
                    // Dismiss action
                    actionIntent = new Intent(context, DismissReceiver.class)
                            .setAction("DISMISS_NOTIFICATION");
                    pendingIntent = PendingIntent.getBroadcast(
                            context,
                            requestCode,
                            actionIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                } else {
                    // Normal open URL action
                    Uri uri = Uri.parse(actionUrl);
                    actionIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK is required because the activity is started from a context that is
                    // not an activity.
                    actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingIntent = PendingIntent.getActivity(context, requestCode, actionIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }

                builder.addAction(android.R.drawable.ic_menu_view, actionTitle, pendingIntent);
            }
        }


        // Registered before notify so a dismiss tap on this notification reaches a live receiver;
        // repeated calls do nothing while dismissReceiver is set.
        registerDismissReceiver(context);
        // The id is the low 32 bits of the current time in milliseconds, so successive
        // notifications usually get distinct ids and stack instead of replacing each other.
        notificationManager.notify(getUniqueNotificationId(), builder.build());
    }


    private static void createNotificationChannel(Context context, boolean vibrate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(NotificationManager.class);

            // The channel is created only when absent; an existing channel keeps its original
            // vibration setting even if later JSON changes vibrate.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("إشعارات التحديثات");
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(vibrate);

                manager.createNotificationChannel(channel);
            }
        }
    }

    private static int getUniqueNotificationId() {
        return (int) System.currentTimeMillis();
    }

    private static void registerDismissReceiver(Context context) {
        if (dismissReceiver == null) {
            dismissReceiver = new DismissReceiver();
            IntentFilter filter = new IntentFilter("DISMISS_NOTIFICATION");
            // Registering on the application context ties the receiver to the process rather than
            // to the activity that started the fetch.
            context.getApplicationContext().registerReceiver(
                    dismissReceiver,
                    filter,
                    Context.RECEIVER_EXPORTED
            );
        }
    }

    /**
     * Does nothing if no receiver is registered; after it runs, the next notification registers a
     * new one.
     */
    public static void unregisterDismissReceiver(Context context) {
        if (dismissReceiver != null) {
            context.getApplicationContext().unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }
    }

    public static class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification this app has posted, not only the one whose button was
            // tapped.
            manager.cancelAll();  // أو يمكنك تحديد ID معين
        }
    }
}
