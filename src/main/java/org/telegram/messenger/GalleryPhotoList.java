/*
 * Presents a fixed prefix of arbitrary objects followed by gallery photos as one read-only list,
 * where positions past the prefix are turned into pool entries on each get rather than stored.
 * indexOf checks the prefix by identity. It then asks the pool which registry row an entry came
 * from and finds that row in the items array, so lookups past the prefix only succeed for entries
 * handed out by the same pool.
 */
package org.telegram.messenger;

import androidx.annotation.NonNull;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import unnamed.GalleryItem;
import unnamed.NoCopyList;

/** Pool-backed list: {@code head} holds a snapshot of a fixed prefix; the trailing portion maps
 * index-for-index to {@code items} and resolves entries through the {@link GalleryPhotoPool},
 * so the same image always yields the same {@link MediaController.PhotoEntry} instance. */
public final class GalleryPhotoList extends AbstractList<Object> implements NoCopyList {
    /**
     * Copied from the constructor's list, so later changes to that list don't shift indices here.
     */
    private final Object[] head;
    private final GalleryItem[] items;
    private final GalleryPhotoPool pool;

    public GalleryPhotoList(List<Object> head, GalleryItem[] items, GalleryPhotoPool pool) {
        // Snapshot of the prefix.
        this.head = head.toArray();
        this.items = items;
        this.pool = pool;
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public Object get(int index) {
        Object[] h = head;
        if (index < h.length) {
            return h[index];
        }
        // With a 3-element head, index 5 resolves items[2] through the pool, so the same row
        // always yields the same entry object.
        return pool.get(items[index - h.length]);
    }

    @Override
    public int indexOf(Object o) {
        Object[] h = head;
        for (int i = 0; i < h.length; i++) {
            if (h[i] == o) {
                return i;
            }
        }
        if (o instanceof MediaController.PhotoEntry) {
            GalleryItem item = pool.itemOf((MediaController.PhotoEntry) o);
            if (item != null) {
                // Binary search in the item order first.
                int i = Arrays.binarySearch(items, item, GalleryItem.ORDER);
                // binarySearch can land on an equal-ordered row that is a different instance; only
                // an identity hit is accepted here.
                if (i >= 0 && items[i] == item) {
                    return h.length + i;
                }
                // Identity not found — fall back to a linear id scan.
                for (int j = 0; j < items.length; j++) {
                    if (items[j].imageId == item.imageId) {
                        return h.length + j;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        // Delegates to indexOf, so the first matching position is reported.
        return indexOf(o);
    }

    @Override
    public int size() {
        return head.length + items.length;
    }

    @NonNull
    @Override
    public String toString() {
        return "GalleryPhotoList[" + head.length + " + " + items.length + "]";
    }
}
