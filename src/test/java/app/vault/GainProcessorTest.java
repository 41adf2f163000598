/*
 * Checks that GainProcessor.apply scales 16-bit little-endian PCM samples in place by the gain and
 * clamps each result to the signed 16-bit range.
 */
package app.vault;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GainProcessorTest {

    @Test
    public void scalesLittleEndianSamplesAndClampsAtTheSixteenBitRange() {
        // 1000 (0x03e8) doubled is 2000 (0x07d0); 20000 doubled is past 32767 and is held there.
        byte[] buf = {(byte) 0xe8, 0x03, 0x20, 0x4e};
        GainProcessor.apply(buf, 0, buf.length, 2.0);
        assertArrayEquals(new byte[]{(byte) 0xd0, 0x07, (byte) 0xff, 0x7f}, buf);
    }
}
