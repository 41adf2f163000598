/*
 * Serves as two one-argument functions, selected by classId. Mode 0 wraps a URL into an HLS Found
 * built from a playlist. Mode 1 remuxes several media sources into one output file descriptor. In
 * mode 1 it opens an extractor per source and keeps the first video and the first audio track
 * found across all sources. It then rebases every timestamp against the earliest first-sample time
 * and interleaves samples by time into a MediaMuxer. It returns Boolean true on success and false
 * if no track can be added, checks the cancel supplier before each sample, and always releases the
 * muxer and extractors.
 */
package app.core;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.refs.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.text.StringUtils2;
import app.vault.CancelledException;
import app.vault.Found;
import app.vault.MediaKind;
import app.vault.MediaSource;
import app.vault.PlaylistInfo;
import app.vault.SampleChunk;
import app.vault.TrackInfo;
import app.vault.VaultUtils;

import java.io.FileDescriptor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class TrackMuxer implements Function1 {
    /**
     * Set by the constructor, 0 or 1; it decides how data, id and source are read.
     */
    public final int classId;
    public final Object data;
    public final String id;
    public final Object source;

    /**
     * Mode 0: data is the header map and source the playlist.
     */
    public TrackMuxer(String str, Map map, PlaylistInfo playlistInfo) {
        this.classId = 0;
        this.id = str;
        this.data = map;
        this.source = playlistInfo;
    }

    /**
     * Mode 1: id is the container name, data the list of MediaSource inputs and source the cancel
     * check.
     */
    public TrackMuxer(ArrayList arrayList, String str, DownloadCancelCheck indexedSupplier) {
        this.classId = 1;
        this.id = str;
        this.data = arrayList;
        this.source = indexedSupplier;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.classId) {
                case 0: {
                    String it = (String) obj;
                    Intrinsics.checkNotNullParameter("it", it);
                    MediaKind mediaKind = MediaKind.HLS;
                    PlaylistInfo playlistInfo = (PlaylistInfo) this.source;
                    List variants = playlistInfo.variants;
                    // master comes from the playlist here. HlsStreamFactory always passes true
                    // instead.
                    return new Found(this.id, mediaKind, it, (Map) this.data, playlistInfo.master, variants, playlistInfo.duration, 0L, null, 0, 0, null, null, false, 32640);
                }
                default: {
                    FileDescriptor fd = (FileDescriptor) obj;
                    Intrinsics.checkNotNullParameter("fd", fd);
                    // These are MediaMuxer's output format constants: 1 is WebM and 0 is MPEG-4,
                    // used for every name other than "webm".
                    int outputFormat = this.id.equals("webm") ? 1 : 0;
                    ArrayList sources = (ArrayList) this.data;
                    DownloadCancelCheck isCancelled = (DownloadCancelCheck) this.source;
                    // Every extractor created is kept here, even those with no selected track, so
                    // the finally block can release them all.
                    ArrayList extractors = new ArrayList();
                    MediaMuxer muxer = null;
                    try {
                        muxer = new MediaMuxer(fd, outputFormat);
                        ArrayList tracks = new ArrayList();
                        int sourceCount = sources.size();
                        // Starts at 1 MiB and rises to the largest max-input-size reported by any
                        // muxed track.
                        int bufferSize = 1048576;
                        // Long.MAX_VALUE is a sentinel for the running minimum below.
                        long startTime = Long.MAX_VALUE;
                        boolean hasVideo = false;
                        boolean hasAudio = false;
                        for (int s = 0; s < sourceCount; s++) {
                            MediaSource mediaSource = (MediaSource) sources.get(s);
                            MediaExtractor extractor = new MediaExtractor();
                            extractors.add(extractor);
                            mediaSource.configure(extractor);
                            // Indices selected on this source's extractor, needed to find its
                            // first sample time.
                            HashSet selectedTracks = new HashSet();
                            int trackCount = extractor.getTrackCount();
                            for (int track = 0; track < trackCount; track++) {
                                MediaFormat trackFormat = extractor.getTrackFormat(track);
                                Intrinsics.checkNotNullExpressionValue("getTrackFormat(...)", trackFormat);
                                String mime = trackFormat.getString("mime");
                                if (mime == null) {
                                    continue;
                                }
                                boolean isVideo = StringUtils2.startsWith(mime, "video/", false);
                                boolean isAudio = StringUtils2.startsWith(mime, "audio/", false);
                                // only the first video and the first audio track are muxed
                                if ((isVideo && hasVideo) || (isAudio && hasAudio) || (!isVideo && !isAudio)) {
                                    continue;
                                }
                                // The format is marked as not ADTS; the ADTS frames inside each
                                // AAC sample are instead split into separate chunks by
                                // parseAdtsFrames when writing.
                                if (mime.equals("audio/mp4a-latm") && trackFormat.containsKey("is-adts")) {
                                    trackFormat.setInteger("is-adts", 0);
                                }
                                // When an AVC format has no csd-1 entry, splitCodecConfig is
                                // applied to it before the track is added to the muxer.
                                if (mime.equals("video/avc") && !trackFormat.containsKey("csd-1")) {
                                    VaultUtils.splitCodecConfig(trackFormat);
                                }
                                int muxerTrack;
                                try {
                                    // A format the muxer rejects aborts the whole job with false;
                                    // the finally block still releases everything.
                                    muxerTrack = muxer.addTrack(trackFormat);
                                } catch (Exception e) {
                                    return false;
                                }
                                // A track is selected only after the muxer accepted it, so the
                                // extractor yields only samples that have a muxer track.
                                extractor.selectTrack(track);
                                selectedTracks.add(track);
                                boolean isAac = mime.equals("audio/mp4a-latm");
                                // For video, a map from per-track sample index to timestamp; audio
                                // gets an empty map and so keeps the extractor's own times.
                                Map sampleTimes = isVideo ? VaultUtils.keyframeStepForTrack(mediaSource, track) : MapsKt.emptyMap();
                                tracks.add(new TrackInfo(extractor, track, muxerTrack, isAac, sampleTimes));
                                if (isVideo) {
                                    hasVideo = true;
                                } else {
                                    hasAudio = true;
                                }
                                if (trackFormat.containsKey("max-input-size")) {
                                    // Example: a track reporting 2,000,000 raises the buffer from
                                    // 1,048,576 to 2,000,000.
                                    bufferSize = Math.max(bufferSize, trackFormat.getInteger("max-input-size"));
                                }
                            }
                            if (!selectedTracks.isEmpty()) {
                                // The earliest start across all sources becomes the zero point.
                                // Example: sources starting at 1,000,000 and 1,200,000
                                // microseconds give 1,000,000, so the second source's first sample
                                // lands at 200,000.
                                startTime = Math.min(startTime, VaultUtils.firstSampleTime(mediaSource, selectedTracks));
                            }
                        }
                        // Returns before muxer.start, so an empty output never gets a header
                        // written.
                        if (tracks.isEmpty()) {
                            return false;
                        }
                        // Guards against firstSampleTime reporting no time, which would otherwise
                        // make every rebased time clamp to 0.
                        if (startTime == Long.MAX_VALUE) {
                            startTime = 0L;
                        }
                        muxer.start();
                        ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        HashMap lastTimes = new HashMap();
                        ArrayList trackExtractors = new ArrayList(CollectionsKt.collectionSizeOrDefault(tracks, 10));
                        int trackTotal = tracks.size();
                        for (int t = 0; t < trackTotal; t++) {
                            trackExtractors.add(((TrackInfo) tracks.get(t)).extractor);
                        }
                        // One extractor can feed both the video and the audio track, so duplicates
                        // are removed and each extractor competes only once per round.
                        List distinctExtractors = CollectionsKt.distinct(trackExtractors);
                        ArrayList pending = new ArrayList(distinctExtractors);
                        while (!pending.isEmpty()) {
                            // Checked once per sample, so cancelling stops at most one sample
                            // late; the finally block still releases the muxer and extractors.
                            if ((Boolean) isCancelled.invoke()) {
                                throw new CancelledException();
                            }
                            // pick the extractor whose next sample comes first
                            Iterator iterator = pending.iterator();
                            MediaExtractor extractor = (MediaExtractor) iterator.next();
                            if (iterator.hasNext()) {
                                // A negative time means the extractor is out of samples; treating
                                // it as Long.MAX_VALUE keeps it from winning over an extractor
                                // that still has data.
                                long earliest = extractor.getSampleTime();
                                if (earliest < 0L) {
                                    earliest = Long.MAX_VALUE;
                                }
                                do {
                                    MediaExtractor candidate = (MediaExtractor) iterator.next();
                                    long sampleTime = candidate.getSampleTime();
                                    if (sampleTime < 0L) {
                                        sampleTime = Long.MAX_VALUE;
                                    }
                                    // Strict comparison, so on equal times the extractor earlier
                                    // in the list wins.
                                    if (earliest > sampleTime) {
                                        extractor = candidate;
                                        earliest = sampleTime;
                                    }
                                } while (iterator.hasNext());
                            }
                            // A negative index means the extractor has no more samples, so it is
                            // dropped from the rotation.
                            int sampleTrackIndex = extractor.getSampleTrackIndex();
                            if (sampleTrackIndex < 0) {
                                pending.remove(extractor);
                                continue;
                            }
                            // Stays null if no muxed track matches; the sample is then read and
                            // skipped, but the extractor still advances.
                            TrackInfo trackInfo = null;
                            int size = tracks.size();
                            for (int t = 0; t < size; t++) {
                                TrackInfo candidate = (TrackInfo) tracks.get(t);
                                if (candidate.extractor == extractor && candidate.trackIndex == sampleTrackIndex) {
                                    trackInfo = candidate;
                                    break;
                                }
                            }
                            int sampleSize = (int) extractor.getSampleSize();
                            if (sampleSize > buffer.capacity()) {
                                // Grows by an extra quarter to reduce repeated reallocation.
                                // Example: a 1,600,000-byte sample allocates 2,000,000 bytes.
                                buffer = ByteBuffer.allocateDirect(sampleSize + (sampleSize >> 2));
                            }
                            ((Buffer) buffer).clear();
                            // The buffer is cleared just before this read, so position and limit
                            // are reset for each sample.
                            int readSize = extractor.readSampleData(buffer, 0);
                            if (readSize < 0) {
                                pending.remove(extractor);
                                continue;
                            }
                            if (trackInfo != null) {
                                // sampleIndex counts samples per track; a mapped time replaces the
                                // extractor's time. Rebased times below 0 clamp to 0. Example:
                                // mapped 1,040,000 with startTime 1,000,000 gives 40,000.
                                Long mappedTime = (Long) trackInfo.sampleTimes.get(trackInfo.sampleIndex++);
                                long presentationTime = Math.max(0L,
                                        (mappedTime != null ? mappedTime.longValue() : extractor.getSampleTime()) - startTime);
                                ArrayList chunks;
                                // Each AAC read may hold several ADTS frames; each becomes its own
                                // muxer sample at its offset within the buffer.
                                if (trackInfo.aac) {
                                    chunks = VaultUtils.parseAdtsFrames(buffer, readSize);
                                } else {
                                    chunks = null;
                                }
                                int muxerTrack = trackInfo.muxerTrack;
                                if (chunks != null) {
                                    int chunkCount = chunks.size();
                                    for (int c = 0; c < chunkCount; c++) {
                                        SampleChunk chunk = (SampleChunk) chunks.get(c);
                                        info.offset = chunk.offset;
                                        info.size = chunk.size;
                                        // Example: a chunk at 40,000 after a previous write at
                                        // 40,000 on the same track is moved to 40,001, since the
                                        // muxer needs rising timestamps.
                                        long chunkTime = chunk.timeOffsetUs + presentationTime;
                                        Long lastTime = (Long) lastTimes.get(muxerTrack);
                                        // keep timestamps strictly increasing per muxer track
                                        info.presentationTimeUs = Math.max(chunkTime,
                                                (lastTime != null ? lastTime.longValue() : -1L) + 1L);
                                        lastTimes.put(muxerTrack, info.presentationTimeUs);
                                        // Every AAC chunk is flagged as a sync sample.
                                        info.flags = 1;
                                        muxer.writeSampleData(muxerTrack, buffer, info);
                                    }
                                } else {
                                    info.offset = 0;
                                    info.size = readSize;
                                    info.presentationTimeUs = presentationTime;
                                    // Extractor flag bit 1 is MediaExtractor.SAMPLE_FLAG_SYNC,
                                    // mapped to muxer flag 1, MediaCodec.BUFFER_FLAG_KEY_FRAME.
                                    info.flags = (extractor.getSampleFlags() & 1) != 0 ? 1 : 0;
                                    muxer.writeSampleData(muxerTrack, buffer, info);
                                }
                            }
                            // advance returning false means the extractor is exhausted, so it
                            // leaves the rotation.
                            if (!extractor.advance()) {
                                pending.remove(extractor);
                            }
                        }
                        // stop finalizes the file; on any earlier return or exception it is
                        // skipped, but release still runs.
                        muxer.stop();
                        return true;
                    } finally {
                        if (muxer != null) {
                            try {
                                // Release failures are swallowed so the extractor cleanup below
                                // still runs.
                                muxer.release();
                            } catch (Exception e) {
                                // release failures are ignored
                            }
                        }
                        int extractorCount = extractors.size();
                        for (int k = 0; k < extractorCount; k++) {
                            ((MediaExtractor) extractors.get(k)).release();
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, including CancelledException and checked exceptions, is rethrown as
            // is rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast lets a checked exception pass through a method with no throws clause. It
     * never returns normally; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
