/*
 * Keeps exactly one PhotoEntry per image id in a SparseArray, creating it the first time get sees
 * that id and returning the same object afterward. itemOf reverses the mapping, but only for the
 * stored instance itself, which lets list views find positions by identity. listOf wraps an item
 * array as a lazily resolved entry list. sync is meant to follow each new scan: it swaps in fresh
 * rows, pushes their changes into the existing entries, and drops ids that disappeared unless the
 * Keep predicate holds on to them.
 */
package org.telegram.messenger;

import android.util.SparseArray;

import androidx.annotation.MainThread;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

import unnamed.GalleryItem;
import unnamed.GalleryScan;

/** Identity-preserving registry of gallery {@link MediaController.PhotoEntry} instances.
 * <p>The pool keeps one {@link MediaController.PhotoEntry} per image id, so the state held on
 * an entry survives a refresh and repeated refreshes don't allocate new entries. An image that
 * is gone from the latest scan is evicted unless {@code keep} says otherwise.
 */
@MainThread
public final class GalleryPhotoPool {

    /** Predicate answering "the caller still wants this entry kept even though it is no
     * longer in the gallery". */
    public interface Keep {
        boolean keep(MediaController.PhotoEntry entry);
    }

    /** Per-id slot: the registry {@link #item} (synced to the latest scan) plus the
     * one {@link MediaController.PhotoEntry} handed out for the id. */
    private static final class Slot {
        /**
         * Replaced by sync when a newer row for the same id arrives, and compared there by
         * identity to detect a change.
         */
        GalleryItem item;
        final MediaController.PhotoEntry entry;

        public Slot(GalleryItem item, MediaController.PhotoEntry entry) {
            this.item = item;
            this.entry = entry;
        }
    }

    /**
     * Keyed by imageId alone, so get treats a photo row and a video row sharing an id as one slot.
     */
    private final SparseArray<Slot> slots = new SparseArray<>();

    /** Builds a new {@link MediaController.PhotoEntry} from the registry row. */
    public static MediaController.PhotoEntry newEntry(GalleryItem it) {
        return new MediaController.PhotoEntry(it.bucketId, it.imageId, it.dateTaken,
                it.path, it.orientation, it.duration, it.isVideo, it.width, it.height, it.size);
    }

    /** Drop every entry. */
    public void clear() {
        slots.clear();
    }

    /**
     * The pool entry for {@code item}, creating it on first reference. Repeated calls for the
     * same {@code imageId} return the same instance while its slot is kept.
     */
    public MediaController.PhotoEntry get(GalleryItem item) {
        Slot slot = slots.get(item.imageId);
        if (slot == null) {
            // The first row seen for an id becomes the slot's row; later calls with another row
            // object for that id still return the original entry until sync updates it.
            slot = new Slot(item, newEntry(item));
            slots.put(item.imageId, slot);
        }
        return slot.entry;
    }

    /** The registry row for {@code o}, or null when {@code o} isn't one of this pool's entries. */
    public GalleryItem itemOf(MediaController.PhotoEntry o) {
        if (o == null) {
            return null;
        }
        // A matching id + same instance proves o came out of this pool.
        Slot slot = slots.get(o.imageId);
        // An entry with a matching id that was built elsewhere, for example directly through
        // newEntry, yields null.
        return slot != null && slot.entry == o ? slot.item : null;
    }

    /**
     * A read-only {@link MediaController.PhotoEntry} view over {@code src}: the pool entry,
     * index-for-index, resolved lazily on each get() without copying.
     */
    public List<MediaController.PhotoEntry> listOf(GalleryItem[] src) {
        return new Entries(src, this);
    }

    /** List view returned by {@link #listOf(GalleryItem[])}. */
    private static final class Entries extends AbstractList<MediaController.PhotoEntry> implements RandomAccess {
        private final GalleryItem[] items;
        private final GalleryPhotoPool pool;

        public Entries(GalleryItem[] items, GalleryPhotoPool pool) {
            this.items = items;
            this.pool = pool;
        }

        @Override
        public boolean contains(Object o) {
            return indexOf(o) >= 0;
        }

        @Override
        public MediaController.PhotoEntry get(int index) {
            return pool.get(items[index]);
        }

        @Override
        public int indexOf(Object o) {
            GalleryItem item = o instanceof MediaController.PhotoEntry
                    ? pool.itemOf((MediaController.PhotoEntry) o) : null;
            if (item != null) {
                // Binary search in the item order first.
                int i = Arrays.binarySearch(items, item, GalleryItem.ORDER);
                if (i >= 0 && items[i] == item) {
                    return i;
                }
                // Catches an array that holds a different row object for the same imageId than the
                // slot does.
                for (int j = 0; j < items.length; j++) {
                    if (items[j].imageId == item.imageId) {
                        return j;
                    }
                }
            }
            return -1;
        }

        @Override
        public int lastIndexOf(Object o) {
            // Same as indexOf, so the first matching position is reported.
            return indexOf(o);
        }

        @Override
        public int size() {
            return items.length;
        }
    }

    public int size() {
        return slots.size();
    }

    /**
     * Reconciles the pool with the latest scan result. Slots whose image reappeared are synced
     * to the fresh row (entry identity kept). Slots that vanished are evicted only when
     * {@code keep.keep(entry)} is false.
     *
     * @param scan The result of the latest gallery scan.
     * @param keep true if the entry must stay.
     */
    public void sync(GalleryScan scan, Keep keep) {
        // Walks backward so removeAt(i) only shifts slots that were already visited.
        for (int i = slots.size() - 1; i >= 0; i--) {
            Slot slot = slots.valueAt(i);
            GalleryItem id = slot.item;
            // Look up the exact (imageId, isVideo) key first.
            GalleryItem fresh = null;
            // The binary search needs scan.keys sorted, with scan.items aligned index-for-index to
            // it.
            int idx = Arrays.binarySearch(scan.keys, GalleryItem.key(id.imageId, id.isVideo));
            if (idx >= 0) {
                fresh = scan.items[idx];
            }
            if (fresh == null) {
                // Not found at the exact isVideo — try the opposite kind.
                idx = Arrays.binarySearch(scan.keys, GalleryItem.key(id.imageId, !id.isVideo));
                if (idx >= 0) {
                    fresh = scan.items[idx];
                }
            }
            if (fresh == null) {
                // Keep is asked only about vanished ids; returning true leaves the old row and
                // entry untouched.
                if (!keep.keep(slot.entry)) {
                    slots.removeAt(i);
                }
            } else if (fresh != slot.item) {
                slot.entry.updateFromGallery(fresh);
                slot.item = fresh;
            }
        }
    }
}
