/*
 * Runs MainActivity under Robolectric against a served JSON notification description and checks
 * what it posts: text, style, channel, sound, vibration and actions, plus disabled, expired and
 * image-less cases. launch serves the JSON and any extra files from a local server, starts the
 * activity, pumps the main looper until a new notification appears or time runs out, then returns
 * every notification the shadowed manager holds.
 */
package custom.notiy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One manager for the test's application; its shadow keeps every notification posted during a
     * test, across all launches in it.
     */
    private final NotificationManager manager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Starts MainActivity against the given JSON (and image) and returns what it posted. Its
     * update check is answered with the JSON too, so one more request is served.
     */
    private List<Notification> launch(String json, File... more) throws Exception {
        File file = new File(folder.newFolder(), "Tele-notification.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The JSON goes first and any extra files, such as an image, follow; one server serves
        // them all.
        File[] files = new File[more.length + 1];
        files[0] = file;
        System.arraycopy(more, 0, files, 1, more.length);
        // The count before this launch, so the wait ends on a new notification even when an
        // earlier launch in the same test already posted one.
        int before = shadowOf(manager).size();
        try (LocalFileServer server = new LocalFileServer(files).route()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end && shadowOf(manager).size() == before) {
                // Once every file plus one more request, the update check, has been served, the
                // deadline shrinks to 500 ms from now; with only the JSON that happens after 2
                // requests. Right after the shrink, no more than 500 ms remain, so the condition
                // does not fire again and push the deadline back.
                if (server.served() == files.length + 1 && end - System.currentTimeMillis() > 500) {
                    end = System.currentTimeMillis() + 500;
                }
                // Runs whatever was queued on Robolectric's paused main looper; the short sleep
                // gives other threads time to work.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        // All notifications, not just new ones, so a second launch in one test returns both its
        // own and the earlier one.
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * EXTRA_TEMPLATE holds the class name of the applied style, or null when no style was set.
     */
    private static String style(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void postsTheNotificationThatTheJsonDescribes() throws Exception {
        List<Notification> posted = launch("{enabled:true, title:'Hello', message:'World', style:'inbox',"
                + " lines:['one','two'], actions:[{title:'Open', url:'https://example.org/x'}, {title:'تجاهل'}]}");

        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With the inbox style, the message is expected as the summary text, not as the body.
        assertEquals("World", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(Notification.InboxStyle.class.getName(), style(n));
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("one", lines[0].toString());
        assertEquals("two", lines[1].toString());
        assertEquals("update_channel", n.getChannelId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        assertArrayEquals(new long[]{0, 400, 250, 400}, n.vibrate);
        assertEquals(2, n.actions.length);
        assertEquals("Open", n.actions[0].title.toString());
    }

    @Test
    public void theDismissActionCancelsTheAppsNotifications() throws Exception {
        Notification n = launch("{enabled:true, actions:[{title:'تجاهل'}]}").get(0);

        // Sending the action's PendingIntent and idling the looper delivers it, after which none
        // of the app's notifications remain.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void disabledOrExpiredPostsNothing() throws Exception {
        assertTrue(launch("{enabled:false, title:'off'}").isEmpty());
        assertTrue(launch("{enabled:true, expires:'2000-01-01T00:00:00'}").isEmpty());
    }

    @Test
    public void aFutureOrUnreadableExpiryStillPosts() throws Exception {
        assertEquals(1, launch("{enabled:true, expires:'2999-01-01T00:00:00'}").size());
        // 2, not 1: the notification from the previous launch in this test is still held and
        // returned. An expiry that can't be read is treated as no expiry.
        assertEquals(2, launch("{enabled:true, expires:'next week'}").size());
    }

    @Test
    public void bigTextCarriesTheMessage() throws Exception {
        Notification n = launch("{enabled:true, message:'long text', style:'BigText'}").get(0);

        assertEquals(Notification.BigTextStyle.class.getName(), style(n));
        assertEquals("long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void bigPictureShowsTheLoadedImage() throws Exception {
        // A blank 8 by 6 PNG, handed to launch so that it is served alongside the JSON.
        File image = folder.newFile("picture.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", image);

        Notification n = launch("{enabled:true, style:'bigpicture', image:'https://example.org/picture.png'}", image).get(0);

        assertEquals(Notification.BigPictureStyle.class.getName(), style(n));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void bigPictureWithoutALoadableImageFallsBackToDefault() throws Exception {
        List<Notification> posted = launch("{enabled:true, style:'bigpicture', image:'not a url'}");

        assertEquals(1, posted.size());
        // The notification still posts, but with no style template.
        assertNull(style(posted.get(0)));
    }

    @Test
    public void soundAndVibrationCanBeTurnedOff() throws Exception {
        Notification n = launch("{enabled:true, sound:false, vibrate:false}").get(0);

        assertNull(n.sound);
        assertNull(n.vibrate);
    }

    @Test
    public void otherActionsOpenTheirUrl() throws Exception {
        // The plain string entry is ignored, so only the object at index 1 becomes an action;
        // having no title, it gets the default title checked below.
        Notification n = launch("{enabled:true, actions:['skipped', {url:'https://example.org/page'}]}").get(0);

        assertEquals(1, n.actions.length);
        assertEquals("فتح", n.actions[0].title.toString());
        Intent opened = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/page", opened.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The expected request code, 1, matches that entry's index in the JSON array.
        assertEquals(1, shadowOf(n.actions[0].actionIntent).getRequestCode());
    }
}
