/*
 * Holds a per-track cursor for muxing. The constructor fixes the sample source, the target muxer
 * track and the sample time table. sampleIndex is the only mutable field; it starts at 0 and
 * counts progress through sampleTimes.
 */
package app.vault;

import android.media.MediaExtractor;

import java.util.Map;

/**
 * One muxed track: the extractor and track it is read from, its muxer track, whether it is AAC,
 * and its per-sample time table, walked by sampleIndex.
 */
public final class TrackInfo {
    public final MediaExtractor extractor;
    public final int trackIndex;
    public final int muxerTrack;
    public final boolean aac;
    public final Map sampleTimes;
    public int sampleIndex;

    public TrackInfo(MediaExtractor extractor, int trackIndex, int muxerTrack, boolean aac, Map sampleTimes) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.muxerTrack = muxerTrack;
        this.aac = aac;
        this.sampleTimes = sampleTimes;
    }
}
