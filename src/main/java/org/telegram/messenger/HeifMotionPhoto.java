/*
 * Finds the byte offset of a video stored inside a HEIF motion photo, plus the photo's
 * presentation timestamp. parse walks the top-level boxes with one RandomAccessFile, keeps the
 * first meta box body and stops at 'mpvd', whose body start is the first candidate. readXmp
 * follows that meta body's iinf entries to the item with an RDF/XML MIME type and reads its bytes
 * through the iloc extents. The media3 parser turns the XMP into a description that supplies the
 * timestamp and, when 'mpvd' gave nothing, a tail offset from the MotionPhoto item length. A
 * second open then accepts the candidate only if 'ftyp' follows it.
 */
package org.telegram.messenger;

import androidx.media3.extractor.jpeg.MotionPhotoDescription;
import androidx.media3.extractor.jpeg.XmpMotionPhotoDescriptionParser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Locates the video embedded in a HEIF motion photo. The candidate offset is the body of the
 * top-level 'mpvd' box or, failing that, the trailing MotionPhoto item declared by the XMP
 * container description; it is accepted only when an 'ftyp' box starts there.
 */
public class HeifMotionPhoto {

    // Bounds keeping the box-size-driven parse safe.
    private static final int MAX_BOXES = 64;                       // top-level box cap against runaway loops
    private static final int MAX_LOCATION_EXTENTS = 64;            // hard bound on iloc extents
    private static final int MAX_XMP_BYTES = 1 << 20;              // cap on the meta box body and the XMP packet

    private static final int TYPE_FTYP = 0x66747970;   // 'ftyp'
    private static final int TYPE_META = 0x6D657461;   // 'meta'
    private static final int TYPE_MPVD = 0x6D707664;   // 'mpvd' (motion photo video data)
    private static final int TYPE_IINF = 0x69696E66;   // 'iinf'
    private static final int TYPE_INFE = 0x696E6665;   // 'infe'
    private static final int TYPE_MIME = 0x6D696D65;   // 'mime'
    private static final int TYPE_ILOC = 0x696C6F63;   // 'iloc'

    /** Absolute file offset of the embedded MP4, or -1 when none was found. */
    public final long videoOffset;
    /**
     * Photo presentation time from the XMP description, or 0 when there is none or it is negative.
     */
    public final long timestampUs;

    private HeifMotionPhoto(long offset, long timestampUs) {
        this.videoOffset = offset;
        this.timestampUs = timestampUs;
    }

    /**
     * iloc field widths in bytes; 0 means the field is absent, and readSized then consumes
     * nothing.
     */
    private static boolean isValidFieldSize(int value) {
        return value == 0 || value == 4 || value == 8;
    }

    /** Parses a HEIF file and returns motion-photo info, or null when it isn't a HEIF container. */
    public static HeifMotionPhoto parse(File file) throws IOException {
        final long fileLen = file.length();
        long pos = 0;
        long videoStart = -1;
        String xmpPacket = null;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // --- Walk top-level boxes until the 'mpvd' box is found. ---
            ByteBuffer meta = null;
            int boxesSeen = 0;
            while (boxesSeen++ < MAX_BOXES && pos + 8 <= fileLen) { // ISOBMFF box header is 8 bytes
                raf.seek(pos);
                // Masked so a 32-bit size at or above 2^31 stays positive instead of turning
                // negative.
                long size = raf.readInt() & 0xFFFFFFFFL;
                int type = raf.readInt();
                int headerSize = 8;
                if (size == 1) {                     // extended 64-bit box size follows the header
                    if (pos + 16 > fileLen) break;   // the 8-byte extended-size field must be readable
                    size = raf.readLong();
                    headerSize = 16;
                } else if (size == 0) {              // box extends to the end of file
                    size = fileLen - pos;
                }
                // Checked only on the first box: the file must begin with 'ftyp'.
                if (pos == 0 && type != TYPE_FTYP) return null;   // not a HEIF container at all
                // A negative 64-bit size also fails here because it is below headerSize.
                if (size < headerSize || size > fileLen - pos) break; // box must be fully inside the file

                // Only the first meta box is kept, and only if its body fits the cap; a larger one
                // is stepped over like any other box.
                if (type == TYPE_META && meta == null
                        && (size - headerSize) <= MAX_XMP_BYTES) {
                    // The meta box body is read straight into one array.
                    byte[] metaBytes = new byte[(int) (size - headerSize)];
                    raf.readFully(metaBytes);
                    meta = ByteBuffer.wrap(metaBytes);
                } else if (type == TYPE_MPVD) {
                    // An empty 'mpvd' box still ends the walk but leaves videoStart at -1, so the
                    // XMP fallback can still run.
                    if (size > headerSize) {
                        videoStart = pos + headerSize;
                    }
                    break;
                }
                pos += size;
            }

            // Still 0 when the file is under 8 bytes or the first box's size was rejected, so
            // nothing was walked.
            if (pos == 0) return null;

            if (meta != null) {
                try {
                    xmpPacket = readXmp(raf, meta, fileLen);
                } catch (Exception e) {
                    // A malformed meta box only loses the XMP; any 'mpvd' result still stands.
                    FileLog.e(e);
                }
            }
        }

        MotionPhotoDescription description = xmpPacket == null ? null : XmpMotionPhotoDescriptionParser.parse(xmpPacket);

        if (videoStart <= 0 && description != null) {
            // There is no break, so if several MotionPhoto items qualify, the last one decides
            // videoStart.
            for (int i = 0; i < description.items.size(); i++) {
                MotionPhotoDescription.ContainerItem item = description.items.get(i);
                if ("MotionPhoto".equalsIgnoreCase(item.semantic)) {
                    long itemLen = item.length;
                    if (itemLen > 0 && itemLen < fileLen) {
                        // The MotionPhoto item is stored at the end of the file.
                        videoStart = fileLen - itemLen;
                    }
                }
            }
        }

        long videoOffset = -1;
        if (videoStart > 0 && videoStart + 8 <= fileLen) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // Skips the 4-byte size field of the embedded MP4's first box to reach its type
                // field.
                raf.seek(videoStart + 4);
                if (raf.readInt() == TYPE_FTYP) {
                    videoOffset = videoStart;
                }
            }
        }

        long timestampUs = description != null && description.photoPresentationTimestampUs >= 0 ? description.photoPresentationTimestampUs : 0L;
        return new HeifMotionPhoto(videoOffset, timestampUs);
    }

    private static long readSized(ByteBuffer b, int fieldSize) {
        switch (fieldSize) {
            // Masked so 32-bit values are read as unsigned.
            case 4:  return b.getInt() & 0xFFFFFFFFL;
            case 8:  return b.getLong();
            // A width of 0 consumes no bytes and yields 0.
            default: return 0;
        }
    }

    /**
     * Reads up to number NUL-terminated strings from the reader's backing array without passing
     * bound; entries it doesn't reach stay null.
     */
    private static String[] readStrings(ByteBuffer reader, int bound, int number) {
        String[] strings = new String[number];
        for (int i = 0; i < number && reader.position() < bound; i++) {
            int start = reader.position();
            while (reader.position() < bound && reader.get() != 0) {
                // Scan for null terminator
            }
            // Drops the terminator from the length when one was consumed; a string that runs into
            // bound keeps all its bytes.
            int len = reader.position() - start - (reader.get(reader.position() - 1) == 0 ? 1 : 0);
            strings[i] = new String(reader.array(), reader.arrayOffset() + start, Math.max(0, len));
        }
        return strings;
    }

    /**
     * Takes the meta box body b and returns the XMP packet text, or null when there is no RDF/XML
     * item, no iloc box, or an iloc field is out of range.
     */
    private static String readXmp(RandomAccessFile raf, ByteBuffer b, long fileLen) throws IOException {
        int offset = 4; // Skip container version and flags
        int targetIndex = -1;
        ByteBuffer loc = null;

        b.position(offset);

        while (b.remaining() >= 8) {
            int boxStart = b.position();
            offset = b.getInt();
            long size = offset & 0xffffffffL;
            int type = b.getInt();
            // A child box must fit in what remains of the meta body; otherwise scanning stops.
            if (size < 8 || size > b.limit() - boxStart) break;

            // The duplicate confines parsing to this child, and b is then moved to the child's end
            // regardless of how far parsing got.
            ByteBuffer box = b.duplicate();
            box.position(boxStart + 8);
            box.limit(boxStart + (int) size);

            if (type == TYPE_IINF) {
                int iinfVersion = box.get() & 0xFF;
                box.position(box.position() + 3);
                // Version 0 stores a 16-bit entry count, later versions a 32-bit one.
                long count = iinfVersion == 0 ? box.getShort() & 0xFFFF : box.getInt() & 0xFFFFFFFFL;
                for (long i = 0; i < count && box.remaining() >= 8 && targetIndex < 0; i++) {
                    int infeStart = box.position();
                    long infeSize = box.getInt() & 0xffffffffL;
                    int infeType = box.getInt();
                    // Each infe must lie inside iinf; the position is reset to its end below, so
                    // fields left unparsed don't matter.
                    if (infeSize < 8 || infeSize > box.limit() - infeStart) break;

                    if (infeType == TYPE_INFE && box.remaining() >= 12) {
                        int infeVersion = box.get() & 0xFF;
                        box.position(box.position() + 3);
                        if (infeVersion >= 2) {
                            // Version 2 uses a 16-bit item id and later versions a 32-bit one; the
                            // protection index and item type follow.
                            int itemId = infeVersion == 2 ? box.getShort() & 0xFFFF : box.getInt();
                            box.getShort(); // protection index
                            int itemTypeInt = box.getInt();
                            if (itemTypeInt == TYPE_MIME) {
                                // Reads the item name and content type; if only the name fits
                                // before the infe end, parts[1] is null and the comparison is
                                // false.
                                String[] parts = readStrings(box, (int) infeSize + infeStart, 2);
                                if ("application/rdf+xml".equalsIgnoreCase(parts[1])) {
                                    targetIndex = itemId;
                                }
                            }
                        }
                    }
                    box.position(infeStart + (int) infeSize);
                }
            } else if (type == TYPE_ILOC) {
                // Only the last iloc child is kept; it is parsed after the scan because the target
                // id must be known first.
                loc = box;
            }
            b.position(boxStart + (int) size);
        }

        if (targetIndex < 0 || loc == null) return null;

        int iloc_version = loc.get() & 0xFF;
        loc.position(loc.position() + 3); // Skip flags
        short locBytes = loc.getShort();
        // Nibbles of the 16-bit field, high to low, give the offset, length, base-offset and (in
        // versions 1 and 2) index sizes; e.g. 0x4400 gives 4-byte offsets and lengths, no base
        // offset and no index.
        int offsetSize = (locBytes >> 12) & 0xF;
        int lengthSize = (locBytes >> 8) & 0xF;
        int baseOffsetSize = (locBytes >> 4) & 0xF;
        int indexSize = iloc_version == 1 || iloc_version == 2 ? locBytes & 0xF : 0;

        if (!isValidFieldSize(offsetSize) || !isValidFieldSize(lengthSize) ||
                !isValidFieldSize(baseOffsetSize) || !isValidFieldSize(indexSize))
            return null;

        // Width of one extent record: index + offset + length fields.
        int xmpExtentStride = indexSize + offsetSize + lengthSize;

        long count = iloc_version < 2 ? (loc.getShort() & 0xFFFF) : (loc.getInt() & 0xFFFFFFFFL);
        for (long i = 0; i < count; i++) {
            int itemId = iloc_version < 2 ? (loc.getShort() & 0xFFFF) : loc.getInt();
            int constructionMethod = iloc_version == 1 || iloc_version == 2 ? (loc.getShort() & 0x0F) : 0;
            loc.getShort(); // dataReferenceIndex
            long baseOffset = readSized(loc, baseOffsetSize);
            int extentCount = loc.getShort() & 0xFFFF;
            // Cast to long so a large count can't overflow the product; the check keeps the skip
            // below inside the box.
            if ((long) extentCount * xmpExtentStride > loc.remaining()) return null;
            if (itemId != targetIndex) {
                loc.position(loc.position() + extentCount * xmpExtentStride);
                continue;
            }

            // XMP must be stored at file offsets; bail on any other construction method.
            if (constructionMethod != 0 || extentCount == 0 || extentCount > MAX_LOCATION_EXTENTS) return null;
            long[] extOffsets = new long[extentCount];
            long[] extLengths = new long[extentCount];
            long total = 0;
            for (int e = 0; e < extentCount; e++) {
                readSized(loc, indexSize); // extent index (unused)
                extOffsets[e] = baseOffset + readSized(loc, offsetSize);
                long len = readSized(loc, lengthSize);
                extLengths[e] = len;
                // Each extent must start at a non-negative offset, have a positive length and end
                // inside the file.
                if (extOffsets[e] < 0 || len <= 0 || len > fileLen - extOffsets[e]) return null;
                total += len;
            }
            if (total > MAX_XMP_BYTES) return null; // never materialize an oversized packet
            // total is at most MAX_XMP_BYTES here, so the int cast is exact; extents are
            // concatenated in table order.
            byte[] xmpBytes = new byte[(int) total];
            int at = 0;
            for (int e = 0; e < extentCount; e++) {
                raf.seek(extOffsets[e]);
                raf.readFully(xmpBytes, at, (int) extLengths[e]);
                at += (int) extLengths[e];
            }
            return new String(xmpBytes, "UTF-8");
        }

        return null;
    }

    public boolean isMotionPhoto() {
        // Both 0 and -1 mean no usable video; parse only stores a positive candidate.
        return videoOffset > 0L;
    }
}
