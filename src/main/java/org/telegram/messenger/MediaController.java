package org.telegram.messenger;

import unnamed.GalleryItem;

/** Media of the device; here, the gallery's photo entries. */
public class MediaController {

    /** One photo or video of the gallery. */
    public static class PhotoEntry {
        public int bucketId;
        public int imageId;
        public long dateTaken;
        public String path;
        public int orientation;
        public int duration;
        public boolean isVideo;
        public int width;
        public int height;
        public long size;

        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation, int duration, boolean isVideo, int width, int height, long size) {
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

        /** Takes the gallery's newer row for the same image, keeping this entry. */
        public void updateFromGallery(GalleryItem item) {
            bucketId = item.bucketId;
            dateTaken = item.dateTaken;
            path = item.path;
            orientation = item.orientation;
            duration = item.duration;
            isVideo = item.isVideo;
            width = item.width;
            height = item.height;
            size = item.size;
        }
    }
}
