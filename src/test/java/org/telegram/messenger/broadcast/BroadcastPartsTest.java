/*
 * Tests EwmaBandwidthEstimator and BroadcastPartHeader.parse. The estimator tests check the
 * starting values, how samples move the estimate, and the lower bounds applied to samples. The
 * parse tests build parts as little-endian byte buffers with TL-style strings. They expect the
 * fields and slice bounds from a valid part and null from a wrong signature, a short length or bad
 * slice fields.
 */
package org.telegram.messenger.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The bandwidth estimate and the part header parse. */
public class BroadcastPartsTest {

    @Test
    public void theEstimateFollowsDropsFastAndRisesSlowly() {
        EwmaBandwidthEstimator estimator = new EwmaBandwidthEstimator(500_000);
        assertFalse(estimator.canEstimate());
        // With no samples the estimate is the value given to the constructor, and time to first
        // byte starts at 100.
        assertEquals(500_000, estimator.getEstimate(), 0);
        assertEquals(100, estimator.getEstimateTTFB(), 0);

        estimator.sample(1000, 125_000);
        assertTrue(estimator.canEstimate());
        // 125000 bytes in 1000 ms is 125000 * 8 = 1000000 bit/s.
        assertEquals(1_000_000, estimator.getEstimate(), 1);

        // A rise to 4 Mbit/s shows through the slow average, a drop through the fast one.
        for (int i = 0; i < 3; i++) estimator.sample(1000, 500_000);
        assertEquals(3_334_296, estimator.getEstimate(), 1);
        for (int i = 0; i < 3; i++) estimator.sample(1000, 12_500);
        assertEquals(1_374_263, estimator.getEstimate(), 1);
    }

    @Test
    public void samplesAreBoundedBelow() {
        EwmaBandwidthEstimator estimator = new EwmaBandwidthEstimator(500_000);
        // A zero-byte sample is not counted, so no estimate can be made yet.
        estimator.sample(1000, 0);
        assertFalse(estimator.canEstimate());
        // 100,000 bytes in 10 ms count as taking 50 ms.
        estimator.sample(10, 100_000);
        // 100000 bytes over 50 ms is 2000000 bytes/s, or 16000000 bit/s.
        assertEquals(16_000_000, estimator.getEstimate(), 1);

        estimator.sampleTTFB(1);
        // One first-byte sample of 1 ms moves the estimate from 100 to 5.
        assertEquals(5, estimator.getEstimateTTFB(), 1e-9);
    }

    /**
     * Writes a TL string: one length byte below 254, otherwise the byte 254 and a 3-byte
     * little-endian length, then the text padded to a multiple of 4. "mp4" takes 4 bytes and 300
     * x's take 304.
     */
    private static byte[] tlString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int prefix = bytes.length < 254 ? 1 : 4;
        if (prefix == 1) {
            out.write(bytes.length);
        } else {
            out.write(254);
            out.write(bytes.length & 0xFF);
            out.write(bytes.length >> 8 & 0xFF);
            out.write(bytes.length >> 16 & 0xFF);
        }
        out.write(bytes, 0, bytes.length);
        while (out.size() % 4 != 0) out.write(0);
        return out.toByteArray();
    }

    private static byte[] part(int signature, String container, int slices, int headerLength, String endpoint, int rotation, int payload) {
        byte[] c = tlString(container);
        byte[] e = tlString(endpoint);
        // Layout: signature, container, three ints (0, slice count, header length), endpoint,
        // rotation, an int 0, then a zero-filled payload.
        ByteBuffer buffer = ByteBuffer.allocate(4 + c.length + 12 + e.length + 8 + payload).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(signature).put(c).putInt(0).putInt(slices).putInt(headerLength).put(e).putInt(rotation).putInt(0);
        return buffer.array();
    }

    @Test
    public void aValidPartGivesItsFieldsAndPayload() {
        byte[] packet = part(BroadcastPartHeader.SIGNATURE, "mp4", 1, 8, "x".repeat(300), 90, 100);

        BroadcastPartHeader header = BroadcastPartHeader.parse(packet, packet.length);

        assertEquals("mp4", header.container);
        assertEquals("x".repeat(300), header.endpointId);
        assertEquals(90, header.rotation);
        // The packet is 4 + 4 + 12 + 304 + 8 + 100 = 432 bytes. The payload starts at 332, and the
        // slice skips the 8 header bytes: offset 340, length 100 - 8 = 92.
        assertEquals(packet.length - 92, header.sliceOffset);
        assertEquals(92, header.sliceLength);
    }

    @Test
    public void badOrTruncatedPartsAreRejected() {
        byte[] packet = part(BroadcastPartHeader.SIGNATURE, "mp4", 1, 8, "cam", 0, 16);
        // A wrong signature is rejected, even with the full length.
        assertNull(BroadcastPartHeader.parse(part(0x12345678, "mp4", 1, 8, "cam", 0, 16), packet.length));
        assertNull(BroadcastPartHeader.parse(packet, 10));
        // This packet is 48 bytes and its fixed fields end at 32; a length of 28 cuts into them.
        assertNull(BroadcastPartHeader.parse(packet, packet.length - 16 - 4));
        // Zero slices, a header length of 17 (longer than the 16-byte payload) and a negative
        // header length are each rejected.
        assertNull(BroadcastPartHeader.parse(part(BroadcastPartHeader.SIGNATURE, "mp4", 0, 8, "cam", 0, 16), packet.length));
        assertNull(BroadcastPartHeader.parse(part(BroadcastPartHeader.SIGNATURE, "mp4", 1, 17, "cam", 0, 16), packet.length));
        assertNull(BroadcastPartHeader.parse(part(BroadcastPartHeader.SIGNATURE, "mp4", 1, -1, "cam", 0, 16), packet.length));
    }
}
