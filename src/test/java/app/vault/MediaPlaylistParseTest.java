/*
 * Checks VaultUtils.parseMediaPlaylist on one media playlist mixing relative, spaced, byte-ranged
 * and absolute segment URIs with an init map, comparing segments, per-segment durations, total
 * duration and the init range.
 */
package app.vault;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class MediaPlaylistParseTest {

    @Test
    public void mediaPlaylistGivesResolvedSegmentsDurationsAndInitMap() {
        String text = "#EXTM3U\n"
                + "#EXT-X-TARGETDURATION:6\n"
                + "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"720@0\"\n"
                + "#EXTINF:6.0,\n"
                + "../shared/part 1.m4s\n"
                + "#EXTINF:4.5,\n"
                + "#EXT-X-BYTERANGE:1000@720\n"
                + "main.mp4\n"
                + "#EXTINF:5,\n"
                + "#EXT-X-BYTERANGE:800\n"
                + "main.mp4\n"
                + "#EXTINF:3.25,\n"
                + "https://cdn.example.org/last.ts\n"
                + "#EXT-X-ENDLIST\n";
        // Relative URIs resolve against this URL's directory, /show/ep1/.
        String base = "https://media.example.com/show/ep1/index.m3u8";

        MediaPlaylist playlist = VaultUtils.parseMediaPlaylist(text, base);

        String dir = "https://media.example.com/show/ep1/";
        // "../shared" resolves one level above ep1, and the space in "part 1" is percent-encoded
        // as %20. Segments without a byte range carry null offset and length.
        assertEquals(Arrays.asList(
                new Segment("https://media.example.com/show/shared/part%201.m4s", null, null),
                new Segment(dir + "main.mp4", 720L, 1000L),
                // A BYTERANGE without "@" continues where the previous range of that URL ended.
                new Segment(dir + "main.mp4", 1720L, 800L),
                new Segment("https://cdn.example.org/last.ts", null, null)), playlist.segments);
        assertEquals(Arrays.asList(6.0, 4.5, 5.0, 3.25), playlist.durations);
        // 6.0 + 4.5 + 5.0 + 3.25 = 18.75, exact in doubles, so a delta of 0 is enough.
        assertEquals(18.75, playlist.totalDuration(), 0.0);
        assertEquals(dir + "init.mp4", playlist.initUrl);
        assertEquals(Long.valueOf(0), playlist.initOffset);
        // BYTERANGE 720@0 gives the init map 720 bytes at offset 0, which is why the first
        // main.mp4 range starts at 720.
        assertEquals(Long.valueOf(720), playlist.initLength);
    }
}
