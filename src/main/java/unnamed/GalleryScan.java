package unnamed;

import java.util.Arrays;

/** The rows of one gallery scan, with their keys sorted and items aligned to them. */
public final class GalleryScan {
    public final long[] keys;
    public final GalleryItem[] items;

    public GalleryScan(GalleryItem[] rows) {
        items = rows.clone();
        Arrays.sort(items, (a, b) -> Long.compare(GalleryItem.key(a.imageId, a.isVideo), GalleryItem.key(b.imageId, b.isVideo)));
        keys = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            keys[i] = GalleryItem.key(items[i].imageId, items[i].isVideo);
        }
    }
}
