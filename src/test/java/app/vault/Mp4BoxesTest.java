/*
 * Builds a minimal moov box holding an mvhd and an mdhd nested in trak and mdia. It then checks
 * that Mp4Boxes.writeDuration rewrites each header's duration in that header's own timescale.
 */
package app.vault;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import org.junit.Test;

public class Mp4BoxesTest {

    // A version-0 mvhd/mdhd: size, type, version+flags, two times, timescale, duration, padding.
    private static byte[] header(String type, int timescale, int duration) {
        return ByteBuffer.allocate(32).putInt(32).put(type.getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(timescale).putInt(duration).array();
    }

    /**
     * Wraps child in a box whose 32-bit size counts its own 8-byte header plus the child.
     */
    private static byte[] box(String type, byte[] child) {
        return ByteBuffer.allocate(8 + child.length).putInt(8 + child.length).put(type.getBytes()).put(child).array();
    }

    @Test
    public void writeDurationPatchesMvhdAndNestedMdhdInTheirOwnTimescale() {
        byte[] mvhd = header("mvhd", 1000, 1);
        byte[] trak = box("trak", box("mdia", header("mdhd", 90000, 1)));
        byte[] data = box("moov", ByteBuffer.allocate(mvhd.length + trak.length).put(mvhd).put(trak).array());

        Mp4Boxes.writeDuration(data, 0, data.length, 12.5);

        ByteBuffer b = ByteBuffer.wrap(data);
        // The mvhd starts at byte 8 inside moov, with its duration 24 bytes in: 12.5 s × 1000 =
        // 12500.
        assertEquals(12500, b.getInt(8 + 24));
        // The mdhd follows moov's header (8), the mvhd (32), and the trak and mdia headers (16):
        // 12.5 s × 90000 = 1125000.
        assertEquals(1125000, b.getInt(8 + 32 + 16 + 24));
    }
}
