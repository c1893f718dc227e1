/*
 * Parses the header at the start of a broadcast part packet to find where the media payload
 * begins. parse reads fields in a fixed order through a Reader that is bounds-checked and
 * little-endian. Any read past the end sets the Reader's failed flag, and every later read then
 * returns 0 or null, so parse only needs to check the flag at a few points. The result holds the
 * container and endpoint strings, a rotation value, and the offset and length of the payload that
 * follows the header.
 */
package org.telegram.messenger.broadcast;

import java.nio.charset.StandardCharsets;

public final class BroadcastPartHeader {

    /**
     * A packet whose first little-endian int differs from this is rejected with null.
     */
    public static final int SIGNATURE = 0xa12e810d;

    public final String container;
    public final String endpointId;
    public final int rotation;
    public final int sliceOffset;
    public final int sliceLength;

    private BroadcastPartHeader(String container, String endpointId, int rotation, int sliceOffset, int sliceLength) {
        this.container = container;
        this.endpointId = endpointId;
        this.rotation = rotation;
        this.sliceOffset = sliceOffset;
        this.sliceLength = sliceLength;
    }

    public static BroadcastPartHeader parse(byte[] packet, int packetLength) {
        final Reader reader = new Reader(packet, packetLength);

        final int signature = reader.readInt32();
        if (signature != SIGNATURE) return null;

        final String container = reader.readTLString();

        // This field is read only to move past it; its value is not used.
        reader.readInt32();

        final int sliceCount = reader.readInt32();
        // Checked before reading on, so a truncated packet, or a slice count of zero or less,
        // returns null.
        if (reader.failed || sliceCount <= 0) return null;

        // Gives the count of header bytes that still follow the fields read below; the payload
        // begins that many bytes after the reader's final position.
        final int headerLength = reader.readInt32();
        final String endpointId = reader.readTLString();
        final int rotation = reader.readInt32();
        reader.readInt32();

        if (reader.failed || headerLength < 0) return null;

        // Added in long so that a huge headerLength cannot wrap around to a small int. For
        // example, position 40 with headerLength 24 in a 1000-byte packet gives offset 64 and a
        // slice of 936 bytes. An offset equal to packetLength gives an empty slice.
        final long sliceOffset = (long) reader.position + headerLength;
        if (sliceOffset > packetLength) return null;

        return new BroadcastPartHeader(
            container,
            endpointId,
            rotation,
            (int) sliceOffset,
            packetLength - (int) sliceOffset
        );
    }

    private static final class Reader {
        private final byte[] data;
        private final int length;
        int position;
        boolean failed;

        public Reader(byte[] data, int length) {
            this.data = data;
            // Clamped to the array size, so a packetLength larger than the buffer cannot make
            // reads go past the array.
            this.length = Math.min(length, data.length);
        }

        /**
         * Once failed, every later read returns 0 and position stays where it is.
         */
        public int readInt32() {
            if (failed || position + 4 > length) {
                failed = true;
                return 0;
            }

            final int value =
                (data[position] & 0xFF) |
                    ((data[position + 1] & 0xFF) << 8) |
                    ((data[position + 2] & 0xFF) << 16) |
                    ((data[position + 3] & 0xFF) << 24);

            position += 4;
            return value;
        }

        public String readTLString() {
            if (failed || position >= length) {
                failed = true;
                return null;
            }

            // In the short form, one length byte comes before the string bytes.
            int offset = 1;

            // A first byte of 254 marks a long string with a 3-byte length.
            int encodedLength = data[position] & 0xFF;
            if (encodedLength == 254) {
                if (position + 4 > length) {
                    failed = true;
                    return null;
                }
                encodedLength =
                    (data[position + 1] & 0xFF) |
                        ((data[position + 2] & 0xFF) << 8) |
                        ((data[position + 3] & 0xFF) << 16);
                offset = 4;
            }

            // The whole field, prefix included, is padded to a multiple of 4. A 5-byte short
            // string gives (1+5+3)&~3 = 8, and a 300-byte long string gives (4+300+3)&~3 = 304.
            final int paddedLength = (offset + encodedLength + 3) & ~3;
            if (position + paddedLength > length) {
                failed = true;
                return null;
            }

            // position moves past the padding only after the bounds check above has passed.
            final String value = new String(data, position + offset, encodedLength, StandardCharsets.UTF_8);
            position += paddedLength;
            return value;
        }
    }
}
