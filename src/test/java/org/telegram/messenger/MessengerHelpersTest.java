/*
 * Tests five small messenger helpers under Robolectric. VoiceLiveTap forwards PCM buffers to one
 * sink held in static state, so its test puts a null sink back at the end. TurboLists.itemAt is a
 * bounds-checked lookup, and TurboSql runs several statements in turn against a real SQLite file.
 * GalleryPhotoPool keeps one PhotoEntry per image and builds entries only when a list position is
 * read. sync updates entries in place and drops those a predicate does not keep.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.SQLite.SQLiteDatabase;

import unnamed.GalleryItem;
import unnamed.GalleryScan;

@RunWith(RobolectricTestRunner.class)
public class MessengerHelpersTest {

    /**
     * JUnit gives each test a new directory and deletes it afterwards, so the database file does
     * not outlive the SQL test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theLiveTapHandsPcmToItsOneSink() {
        List<Integer> got = new ArrayList<>();
        // The sink packs each call into one number, capacity times channels plus rate: 10 * 2 +
        // 100 = 120, and 1 * 1 + 0 = 1.
        VoiceLiveTap.Sink sink = (buffer, channels, format, rate) -> got.add(buffer.capacity() * channels + rate);
        VoiceLiveTap.setSink(sink);
        VoiceLiveTap.feed(ByteBuffer.allocate(10), 2, 1, 100);
        // A null buffer and a zero channel count are expected to reach no sink, since the final
        // list has no entry for either call.
        VoiceLiveTap.feed(null, 2, 1, 100);
        VoiceLiveTap.feed(ByteBuffer.allocate(10), 0, 1, 100);
        // clearSink is given a sink that is not the installed one, and the next feed still records
        // 1, so the installed sink stays in place.
        VoiceLiveTap.clearSink((buffer, channels, format, rate) -> { });
        VoiceLiveTap.feed(ByteBuffer.allocate(1), 1, 1, 0);
        assertEquals(List.of(120, 1), got);

        // A sink that throws must not make feed throw, or this test would fail at the next line.
        VoiceLiveTap.setSink((buffer, channels, format, rate) -> { throw new IllegalStateException(); });
        VoiceLiveTap.feed(ByteBuffer.allocate(1), 1, 1, 0);
        VoiceLiveTap.clearSink(sink);
        // The tap is static, so a null sink is set here to leave no sink behind for later tests.
        VoiceLiveTap.setSink(null);
    }

    @Test
    public void listItemsOrNull() {
        // Indices past either end and a null list give null rather than an exception.
        assertEquals("b", TurboLists.itemAt(1, List.of("a", "b")));
        assertNull(TurboLists.itemAt(2, List.of("a", "b")));
        assertNull(TurboLists.itemAt(-1, List.of("a")));
        assertNull(TurboLists.itemAt(0, null));
    }

    @Test
    public void threeStatementsRunInOrderOnARealDatabase() throws Exception {
        String path = new File(folder.getRoot(), "cache4.db").getPath();
        // The UPDATE only finds a row if the CREATE and the INSERT ran before it, so the single
        // row "uno" shows the three statements ran in order.
        TurboSql.executeStatements(new SQLiteDatabase(path), "CREATE TABLE t(id INTEGER, name TEXT)",
                "INSERT INTO t VALUES(1, 'one')", "UPDATE t SET name = 'uno' WHERE id = 1");

        // Reopens the file through Android's own SQLite API (flag 0 is OPEN_READWRITE), so the
        // check does not depend on the wrapper under test.
        android.database.sqlite.SQLiteDatabase check = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, 0);
        try (Cursor cursor = check.rawQuery("SELECT name FROM t", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("uno", cursor.getString(0));
            assertEquals(1, cursor.getCount());
        }
        check.close();
    }

    /**
     * Rows built here differ only in id, date, path and video flag, and every other constructor
     * argument is fixed.
     */
    private static GalleryItem row(int id, long date, String path, boolean video) {
        return new GalleryItem(1, id, date, path, 0, video ? 5 : 0, video, 100, 80, 1000);
    }

    @Test
    public void thePoolKeepsOneEntryPerImageAndFindsItInLists() {
        GalleryPhotoPool pool = new GalleryPhotoPool();
        GalleryItem[] items = {row(3, 300, "c", false), row(2, 200, "b", true), row(1, 100, "a", false)};
        List<MediaController.PhotoEntry> list = pool.listOf(items);

        // Reading position 1 builds the entry for image 2 at that moment.
        MediaController.PhotoEntry b = list.get(1);
        // A row with the same id but another date and path gets back the same object, so matching
        // ignores date and path.
        assertSame(b, pool.get(row(2, 999, "other", true)));
        // The entry keeps the path of the row it was first built from, "b", and not "other".
        assertEquals("b", b.path);
        assertEquals(1, list.indexOf(b));
        // A separately built entry for the same row is not found, so indexOf matches the pooled
        // object itself.
        assertEquals(-1, list.indexOf(GalleryPhotoPool.newEntry(items[1])));
        // Only position 1 has been read, so the pool holds 1 entry and not 3.
        assertEquals(1, pool.size());

        Object header = new Object();
        GalleryPhotoList photos = new GalleryPhotoList(List.of(header), items, pool);
        // The header object comes first, then the items: 1 + 3 = 4, and b moves from 1 to 2.
        assertEquals(4, photos.size());
        assertEquals(0, photos.indexOf(header));
        assertEquals(2, photos.indexOf(b));
        assertSame(pool.get(items[2]), photos.get(3));
        // A later array holding another row object for the same image still finds it.
        GalleryItem[] rescanned = {row(3, 300, "c", false), row(2, 200, "b2", true)};
        assertEquals(1, pool.listOf(rescanned).indexOf(b));
    }

    @Test
    public void syncUpdatesEntriesInPlaceAndDropsVanishedOnesUnlessKept() {
        GalleryPhotoPool pool = new GalleryPhotoPool();
        MediaController.PhotoEntry a = pool.get(row(1, 100, "a", false));
        MediaController.PhotoEntry b = pool.get(row(2, 200, "b", false));
        MediaController.PhotoEntry c = pool.get(row(3, 300, "c", false));

        // Image 1 came back as a video, image 2 is gone, image 3 is gone but kept.
        pool.sync(new GalleryScan(new GalleryItem[]{row(1, 150, "a2", true)}), entry -> entry == c);

        // Image 1 is updated, image 3 is kept by the predicate and image 2 is dropped, which
        // leaves 2 entries.
        assertEquals(2, pool.size());
        // The entry for image 1 is the same object, updated in place with the new path and the
        // video flag.
        assertSame(a, pool.get(row(1, 0, "x", true)));
        assertEquals("a2", a.path);
        assertTrue(a.isVideo);
        assertSame(c, pool.get(row(3, 0, "x", false)));
        // With b gone, get builds a new entry from the row it is given, so its path is "x".
        assertEquals("x", pool.get(row(2, 0, "x", false)).path);
        // The dropped entry no longer maps back to any row.
        assertNull(pool.itemOf(b));
    }
}
