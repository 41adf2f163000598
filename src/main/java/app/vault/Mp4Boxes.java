package app.vault;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Charsets;

public abstract class Mp4Boxes {

	// Container boxes recursed into so nested headers (mdia > mdhd) are patched too.
	public static final Set containerBoxes = SetsKt.setOf(new String[]{"moov", "trak", "mdia"});

	// Reads a 4-byte big-endian unsigned int.
	public static long readBoxSize(byte[] b, int index) {
		return ((b[index] & 0xFFL) << 24) | ((b[index + 1] & 0xFFL) << 16) | ((b[index + 2] & 0xFFL) << 8) | (b[index + 3] & 0xFFL);
	}

	/**
	 * Walks the boxes in [start, end) and sets the duration of every version-0
	 * mvhd/mdhd to [seconds] in that box's own timescale, recursing into
	 * [containerBoxes]. Stops at a malformed or overrunning box.
	 */
	public static void writeDuration(byte[] data, int start, int end, double seconds) {
		while (true) {
			// Each box begins with an 8-byte header: a 4-byte size followed by a 4-byte type.
			int payload = start + 8;
			if (payload > end) {
				return;
			}
			long size = readBoxSize(data, start);
			// A zero size would never advance the walk, so it ends it.
			if (size <= 0L) {
				return;
			}
			long boxEnd = start + size;
			if (boxEnd > end) {
				break;
			}
			String type = new String(data, start + 4, 4, Charsets.US_ASCII);
			// Version 0: timescale at offset 20, 32-bit duration at offset 24.
			if ((type.equals("mvhd") || type.equals("mdhd")) && data[payload] == 0 && start + 28 <= end) {
				long timescale = readBoxSize(data, start + 20);
				if (timescale > 0L) {
					long duration = Math.round(timescale * seconds);
					// The value must fit the 32-bit field and be nonzero. For example, timescale
					// 90000 at 12.5 s writes 1125000.
					if (1L <= duration && duration < 4294967295L) {
						data[start + 24] = (byte) (int) (duration >>> 24 & 0xffL);
						data[start + 25] = (byte) (int) (duration >>> 16 & 0xffL);
						data[start + 26] = (byte) (int) (duration >>> 8 & 0xffL);
						data[start + 27] = (byte) (int) (duration & 0xffL);
					}
				}
			}
			if (containerBoxes.contains(type)) {
				// The cast is safe because boxEnd is at most end, which is an int.
				writeDuration(data, payload, (int) boxEnd, seconds);
			}
			// Skips the whole box, whose children were handled by the recursion above.
			start += (int) size;
		}
	}
}
