/*
 * Implements a Function1 whose kind picks one of five behaviors that share the first and second
 * slots. Kind 0 turns a StreamInfo and an optional HeadInfo into a video Found result. Kind 1
 * remuxes a MediaSource into an MPEG-4 file on the given descriptor and returns whether it
 * finished. Kind 2 applies a pause state to a download task and refreshes the service
 * notification. Kind 3 shows a downloads-row popup menu. Every other kind tests whether a vault
 * entry's key is in a set. Any throwable, including checked ones, is rethrown unchanged through
 * sneakyThrow.
 */
package app.core;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.View;

import app.refs.Intrinsics;

import app.text.StringUtils2;

import app.vault.CancelledException;
import app.vault.HeadInfo;
import app.vault.MediaKind;
import app.vault.MediaSource;
import app.vault.SampleChunk;
import app.vault.StreamInfo;
import app.vault.VaultEntry;
import app.vault.VaultUtils;
import app.vault.Found;

import androidx.appcompat.widget.PopupMenu;

import com.quameren.android.DownloadService;
import com.quameren.android.DownloadsActivity;
import com.quameren.android.R;
import com.quameren.android.VaultService;


import kotlin.Unit;

import app.collections.EmptyMap;

import java.io.FileDescriptor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class Callback implements Function1 {
    /**
     * Fixes both the behavior of invoke and the types expected in first, second and the argument.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public Callback(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (this.kind) {
                case 0: {
                    String it = (String) arg;
                    Intrinsics.checkNotNullParameter("it", it);
                    StreamInfo source = (StreamInfo) this.first;
                    HeadInfo head = (HeadInfo) this.second;
                    // The size falls back to 0 when no HeadInfo was supplied. Duration, width,
                    // height and label come straight from the StreamInfo, and the string argument
                    // becomes the third field.
                    return new Found(source.url, MediaKind.VIDEO, it, null, false, null,
                            source.duration, head != null ? head.length : 0L,
                            "video/mp4", source.width, source.height, null, source.label, true, 18488);
                }
                case 1: {
                    FileDescriptor fd = (FileDescriptor) arg;
                    Intrinsics.checkNotNullParameter("fd", fd);
                    MediaSource src = (MediaSource) this.first;
                    Intrinsics.checkNotNullParameter("src", src);
                    DownloadCancelCheck cancelCheck = (DownloadCancelCheck) this.second;
                    // The extractor and the muxer are released in the finally block on every exit.
                    // That covers the false returns, cancellation and normal completion.
                    MediaExtractor extractor = new MediaExtractor();
                    MediaMuxer muxer = null;
                    try {
                        src.configure(extractor);
                        // trackMap maps each extractor track index to its muxer track.
                        // adtsOutputTracks holds the muxer indices of AAC tracks whose samples are
                        // split into frames. lastPtsByTrack keeps the last timestamp written to
                        // each of those tracks.
                        HashMap trackMap = new HashMap();
                        HashSet adtsOutputTracks = new HashSet();
                        HashMap lastPtsByTrack = new HashMap();
                        // Output format 0 is MediaMuxer's MPEG-4 container.
                        muxer = new MediaMuxer(fd, 0);
                        int trackCount = extractor.getTrackCount();
                        int videoTrackIndex = -1;
                        // Sample buffer size starts at 1 MiB and is raised to the largest
                        // max-input-size any copied track declares.
                        int maxSampleSize = 1048576;
                        for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                            MediaFormat trackFormat = extractor.getTrackFormat(trackIndex);
                            Intrinsics.checkNotNullExpressionValue("getTrackFormat(...)", trackFormat);
                            String mime = trackFormat.getString("mime");
                            // Tracks with no mime type, or with one that is neither video/ nor
                            // audio/, are never selected, so the extractor never yields their
                            // samples.
                            if (mime == null) continue;
                            if (StringUtils2.startsWith(mime, "video/", false) ||
                                    StringUtils2.startsWith(mime, "audio/", false)) {
                                // The track format is edited before addTrack, because the muxer
                                // takes the format as it stands at that moment.
                                if (mime.equals("audio/mp4a-latm")) {
                                    if (trackFormat.containsKey("is-adts")) {
                                        trackFormat.setInteger("is-adts", 0);
                                    }
                                }
                                if (mime.equals("video/avc") && !trackFormat.containsKey("csd-1")) {
                                    VaultUtils.splitCodecConfig(trackFormat);
                                }
                                int outputTrack;
                                try {
                                    outputTrack = muxer.addTrack(trackFormat);
                                } catch (Exception ignored) {
                                    // If the muxer rejects any one copied track, the whole remux
                                    // is abandoned with false before the muxer is started.
                                    return false;
                                }
                                trackMap.put(trackIndex, outputTrack);
                                if (mime.equals("audio/mp4a-latm")) {
                                    adtsOutputTracks.add(outputTrack);
                                }
                                // Only the first video track is tracked for the keyframe timestamp
                                // correction below.
                                if (StringUtils2.startsWith(mime, "video/", false) && videoTrackIndex < 0) {
                                    videoTrackIndex = trackIndex;
                                }
                                extractor.selectTrack(trackIndex);
                                if (trackFormat.containsKey("max-input-size")) {
                                    maxSampleSize = Math.max(maxSampleSize, trackFormat.getInteger("max-input-size"));
                                }
                            }
                        }
                        // With no usable tracks the method returns false without starting the
                        // muxer.
                        if (trackMap.isEmpty()) return false;
                        muxer.start();
                        ByteBuffer sampleBuffer = ByteBuffer.allocateDirect(maxSampleSize);
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        Set<Integer> trackIndices = trackMap.keySet();
                        Intrinsics.checkNotNullExpressionValue("<get-keys>(...)", trackIndices);
                        // This start time is subtracted from every written timestamp, so the
                        // output begins near zero. Results below zero are clamped to 0.
                        long firstSampleTime = VaultUtils.firstSampleTime(src, trackIndices);
                        // Maps the ordinal of each sample on the video track to a replacement
                        // timestamp. The map is empty when there is no video track.
                        Map keyframeCorrectionMap = videoTrackIndex >= 0
                                ? VaultUtils.keyframeStepForTrack(src, videoTrackIndex)
                                : EmptyMap.INSTANCE;
                        int keyframeIndex = 0;
                        while (true) {
                            // Cancellation is checked once per sample, before reading.
                            // CancelledException leaves through the finally block, so resources
                            // are still released and stop is never called.
                            if ((Boolean) cancelCheck.invoke()) {
                                throw new CancelledException();
                            }
                            int sampleOutputTrack = extractor.getSampleTrackIndex();
                            // A negative track index means the extractor has no more samples.
                            if (sampleOutputTrack < 0) break;
                            int sampleSize = (int) extractor.getSampleSize();
                            // An oversized sample gets a new buffer 25% larger than itself. For
                            // example, a 2,000,000-byte sample gives 2,000,000 + 500,000 =
                            // 2,500,000 bytes of capacity.
                            if (sampleSize > sampleBuffer.capacity()) {
                                sampleBuffer = ByteBuffer.allocateDirect(sampleSize + (sampleSize >> 2));
                            }
                            ((Buffer) sampleBuffer).clear();
                            int sampleCount = extractor.readSampleData(sampleBuffer, 0);
                            if (sampleCount < 0) break;
                            boolean isKeyframeTrack = sampleOutputTrack == videoTrackIndex;
                            // Video samples are looked up by their running index before it advances.
                            Long keyframePts = isKeyframeTrack ? (Long) keyframeCorrectionMap.get(keyframeIndex) : null;
                            keyframeIndex = isKeyframeTrack ? keyframeIndex + 1 : keyframeIndex;
                            // Example: the first video sample looks up ordinal 0 and, if the map
                            // has it, uses that timestamp instead of the extractor's. The next
                            // video sample looks up 1. Samples from other tracks leave the counter
                            // unchanged.
                            long presentationTime = keyframePts != null ? keyframePts.longValue() : extractor.getSampleTime();
                            Integer outputTrackIndex = (Integer) trackMap.get(sampleOutputTrack);
                            if (outputTrackIndex != null) {
                                long correctedPts = Math.max(0L, presentationTime - firstSampleTime);
                                // Extractor flag bit 1 (sync sample) is copied as the muxer
                                // key-frame flag. Every other flag is dropped.
                                bufferInfo.flags = (extractor.getSampleFlags() & 1) != 0 ? 1 : 0;
                                // Samples on AAC output tracks are parsed into frames, and each
                                // frame is written as its own sample at the offset and size it
                                // occupies in the shared buffer.
                                List<SampleChunk> adtsChunks = adtsOutputTracks.contains(outputTrackIndex)
                                        ? VaultUtils.parseAdtsFrames(sampleBuffer, sampleCount)
                                        : null;
                                if (adtsChunks != null) {
                                    for (SampleChunk chunk : adtsChunks) {
                                        bufferInfo.offset = chunk.offset;
                                        bufferInfo.size = chunk.size;
                                        long chunkPts = chunk.timeOffsetUs + correctedPts;
                                        Long lastPts = (Long) lastPtsByTrack.get(outputTrackIndex);
                                        // Keeps timestamps strictly increasing per track. For
                                        // example, if the last write was at 1000 and the frame
                                        // computes 1000, it is written at 1001. With no earlier
                                        // write the floor is -1 + 1 = 0.
                                        bufferInfo.presentationTimeUs = Math.max(chunkPts, (lastPts != null ? lastPts : -1L) + 1L);
                                        lastPtsByTrack.put(outputTrackIndex, bufferInfo.presentationTimeUs);
                                        // Every AAC frame is marked as a key frame, whatever the
                                        // source sample's flags were.
                                        bufferInfo.flags = 1;
                                        muxer.writeSampleData(outputTrackIndex, sampleBuffer, bufferInfo);
                                    }
                                } else {
                                    bufferInfo.offset = 0;
                                    bufferInfo.size = sampleCount;
                                    // Samples from other tracks are written whole, with the
                                    // corrected timestamp.
                                    bufferInfo.presentationTimeUs = correctedPts;
                                    muxer.writeSampleData(outputTrackIndex, sampleBuffer, bufferInfo);
                                }
                            }
                            extractor.advance();
                        }
                        // stop is reached only after the extractor runs out of samples, and only
                        // then does the method report success.
                        muxer.stop();
                        return true;
                    } finally {
                        if (muxer != null) {
                            // A failure in muxer.release is swallowed so that the extractor is
                            // still released.
                            try { muxer.release(); } catch (Exception ignored) {}
                        }
                        extractor.release();
                    }
                }
                case 2: {
                    DownloadTask task = (DownloadTask) this.first;
                    DownloadService service = (DownloadService) this.second;
                    boolean paused = (Boolean) arg;
                    // Kind 2 receives the new paused state as the argument. Setting the task flag,
                    // notifying the manager and zeroing lastNotifyTime all happen before the
                    // throttled notification update is called.
                    task.paused = paused;
                    DownloadManager.notifyChanged(true);
                    service.lastNotifyTime = 0L;
                    service.updateNotificationThrottled();
                    return Unit.INSTANCE;
                }
                case 3: {
                    View anchor = (View) arg;
                    Intrinsics.checkNotNullParameter("it", anchor);
                    // first holds the DownloadsActivity and second holds the FileItem whose saved
                    // HistoryItem the menu acts on.
                    HistoryItem item = ((FileItem) this.second).saved;
                    int i = DownloadsActivity.NONE;
                    DownloadsActivity activity = (DownloadsActivity) this.first;
                    // The popup appears only when rejectForeignUri accepts the item.
                    if (!activity.rejectForeignUri(item)) {
                        PopupMenu popup = new PopupMenu(activity, anchor);
                        android.view.Menu menu = popup.getMenu();
                        // Item ids 1, 2 and 3 are the ones the listener set on the popup
                        // acts on.
                        menu.add(0, 1, 0, R.string.action_copy_link);
                        menu.add(0, 2, 1, R.string.dl_rename);
                        menu.add(0, 3, 2, R.string.dl_delete);
                        // The listener receives the activity and the same item, built with kind 0.
                        popup.setOnMenuItemClickListener(new PaddingInsetsListener(activity, item, 0));
                        popup.show();
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    VaultEntry entry = (VaultEntry) arg;
                    Intrinsics.checkNotNullParameter("it", entry);
                    VaultService vault = (VaultService) this.second;
                    vault.getClass();
                    // first is a HashSet of entry keys. The result is a Boolean saying whether
                    // this entry's VaultService key is among them.
                    String key = VaultService.entryKey(entry);
                    return ((HashSet) this.first).contains(key);
                }
            }
        } catch (Throwable t) {
            // sneakyThrow never returns. The throw keyword only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
