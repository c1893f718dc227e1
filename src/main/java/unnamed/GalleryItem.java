package unnamed;

import java.util.Comparator;

/** One row of a gallery scan. */
public final class GalleryItem {
    /** Gallery order: newest first, then by image id, higher first. */
    public static final Comparator<GalleryItem> ORDER = (a, b) -> a.dateTaken != b.dateTaken
            ? Long.compare(b.dateTaken, a.dateTaken) : Integer.compare(b.imageId, a.imageId);

    public final int bucketId;
    public final int imageId;
    public final long dateTaken;
    public final String path;
    public final int orientation;
    public final int duration;
    public final boolean isVideo;
    public final int width;
    public final int height;
    public final long size;

    public GalleryItem(int bucketId, int imageId, long dateTaken, String path, int orientation, int duration, boolean isVideo, int width, int height, long size) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.orientation = orientation;
        this.duration = duration;
        this.isVideo = isVideo;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    /** A row's key in a scan: photos and videos with one image id differ. */
    public static long key(int imageId, boolean isVideo) {
        return (long) imageId << 1 | (isVideo ? 1 : 0);
    }
}
