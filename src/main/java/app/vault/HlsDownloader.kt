package app.vault

import app.core.TripleCallbackHolder
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/** Downloads single files and HLS playlists, resuming them and riding out lost connections. */
class HlsDownloader(
    @JvmField val isCancelled: () -> Boolean,
    val threadCount: Int,
    val onStateChanged: (Boolean) -> Unit,
    @JvmField val store: ChunkStore,
) {
    /**
     * Shared by all fetcher threads; compareAndSet in the two methods below makes each change of
     * state announced once.
     */
    val lostState = AtomicBoolean(false)

    // record the current loss-of-connectivity state, announce only a change of it
    fun markRecovered() {
        if (lostState.compareAndSet(true, false)) onStateChanged(false)
    }

    // record the current loss-of-connectivity state, announce only a change of it
    fun lost() {
        if (lostState.compareAndSet(false, true)) onStateChanged(true)
    }

    // stream one file's bytes into stream, resuming from start if the server honors HTTP Range;
    // retries when the connection drops, up to 10 tries while online
    fun downloadToStream(
        url: String,
        headers: Map<String, String>,
        stream: OutputStream,
        progress: TripleCallbackHolder,
        start: Long,
        info: ResumeInfo,
        reopen: () -> OutputStream,
        splittable: Boolean,
    ) {
        var out = stream
        var pos = start
        if (splittable) pos = downloadInParallel(url, headers, stream, progress, start, info)
        // the parallel pass may already have delivered the whole file
        if (splittable && info.count > 0 && pos >= info.count) return
        var attempt = 0
        val buffer = ByteArray(256 * 1024)
        while (!isCancelled()) {
            try {
                HttpClient.INSTANCE.openRange(url, headers, pos, info.text).use { response ->
                    // the server answered with the whole file instead of the asked range,
                    // so the partial bytes already at hand are discarded
                    if (pos > 0 && response.code != 206) {
                        out = reopen()
                        pos = 0
                    }
                    val body = response.body ?: throw IOException("empty response")
                    // On a resume only the size is refreshed; the ETag of the first full response
                    // is kept, so later checks compare against that copy.
                    if (pos != 0L) {
                        response.header("Content-Range")?.substringAfterLast("/")?.toLongOrNull()?.let {
                            info.count = it
                        }
                    } else {
                        // contentLength() is -1 when unknown; it is stored as 0, which the 416
                        // handling reads as an unknown size.
                        info.count = maxOf(body.contentLength(), 0L)
                        val validatorValue = response.header("ETag")
                        // Weak ETags are not stored because a weak validator does not vouch for
                        // byte-identical content, which a range resume needs.
                        if (validatorValue != null && !validatorValue.startsWith("W/")) {
                            info.text = validatorValue
                        } else {
                            info.text = null
                        }
                    }
                    body.byteStream().use { input ->
                        while (true) {
                            if (isCancelled()) throw CancelledException()
                            val count = input.read(buffer)
                            if (count < 0) break
                            out.write(buffer, 0, count)
                            pos += count
                            // Any byte received resets the budget, so the limit counts consecutive
                            // failures with no progress.
                            attempt = 0
                            markRecovered()
                            progress.dispatch(pos, info.count, pos)
                        }
                    }
                }
                return
            } catch (failure: CancelledException) {
                throw failure
            } catch (failure: HttpStatusException) {
                // a resume past the end: whole once the known size is reached, else begun over
                if (failure.statusCode == 416 && pos != 0L) {
                    if (info.count <= 0 || pos < info.count) {
                        out = reopen()
                        pos = 0
                    } else return
                } else throw failure
            } catch (failure: IOException) {
                // a full disk never heals; bypass the reconnect loop for the fast failure
                if (failure.message?.contains("ENOSPC") == true) throw failure
                if (!(HttpClient.networkAvailable.invoke() as Boolean)) {
                    lost()
                    HttpClient.waitForNetwork(isCancelled)
                    continue
                }
                // attempt runs 0..8, so waits are 1 s, 2 s, 4 s, then 8 s; the tenth consecutive
                // failure is rethrown. Offline waits skip this count.
                if (attempt + 1 > 9) throw failure
                lost()
                val cap = 8000L
                var wait = 1000L shl attempt
                if (wait > cap) wait = cap
                HttpClient.sleepUnlessCancelled(wait, isCancelled)
                attempt += 1
            }
        }
        // The loop only ends by cancellation; every other exit is a return or a throw.
        throw CancelledException()
    }

    // fetch a ranged file of known size in fixed byte-range pieces over several connections
    // at once, writing them into stream in order; returns the position reached, which stays
    // start when the file is not split (unranged server, no length, a changed copy, or too
    // little left), and stops short when a piece fails
    private fun downloadInParallel(
        url: String,
        headers: Map<String, String>,
        stream: OutputStream,
        progress: TripleCallbackHolder,
        start: Long,
        info: ResumeInfo,
    ): Long {
        // a byte range of one byte reveals, at once, whether the server ranges
        // and whether the copy is still the one downloaded before
        val total: Long? = try {
            HttpClient.INSTANCE.openRangeFrom(url, headers, start, start).use { probe ->
                if (probe.code != 206) return@use null
                var probeValidator = probe.header("ETag")
                if (probeValidator != null && probeValidator.startsWith("W/")) probeValidator = null
                // On a resume, a different strong ETag means the server copy changed, so the split
                // is skipped and the single-connection path deals with it.
                if (start > 0 && info.text != null && probeValidator != info.text) return@use null
                if (info.text == null) info.text = probeValidator
                probe.header("Content-Range")?.substringAfterLast("/")?.toLongOrNull()
            }
        } catch (e: CancelledException) {
            throw e
        } catch (e: IOException) {
            return start
        }
        // Example: 8 MiB left is four 2 MiB pieces; anything less goes over one connection.
        if (total == null || total - start < UNSPLIT_START_SIZE) return start
        info.count = total
        val recycler = ConcurrentLinkedQueue<ByteArray>()
        val executor = Executors.newFixedThreadPool(PART_COUNT)
        var pos = start
        try {
            val pending = ArrayDeque<Future<*>>()
            var next = start
            // Up to two pieces per connection are queued, so the next ones download while the head
            // is written; at most 8 × 2 MiB are held at once.
            while (next < total && pending.size < PART_COUNT * 2) {
                // The last piece is shorter: 9 MiB from 0 gives four 2 MiB pieces and one of 1
                // MiB.
                val endExclusive = min(next + PART_WIDTH, total)
                pending.addLast(
                    executor.submit(
                        PieceFetcher(
                            next,
                            endExclusive - 1,
                            this,
                            url,
                            headers,
                            recycler,
                        ),
                    ),
                )
                next = endExclusive
            }
            while (pending.isNotEmpty()) {
                if (isCancelled()) throw CancelledException()
                val bytes = try {
                    // Futures are taken in submission order, so bytes reach stream in file order
                    // whichever piece finishes first.
                    pending.removeFirst().get() as ByteArray
                } catch (e: ExecutionException) {
                    val cause = e.cause
                    if (cause is CancelledException) throw cause
                    // a failed piece leaves the rest to the single-connection download
                    break
                }
                // write no more than the bytes still missing
                val length = min(bytes.size.toLong(), total - pos).toInt()
                stream.write(bytes, 0, length)
                pos += length
                // full-size buffers go back for reuse by the piece fetchers
                if (bytes.size == PART_WIDTH.toInt()) recycler.add(bytes)
                markRecovered()
                progress.dispatch(pos, total, pos)
                // keep the pipeline filled
                if (next < total) {
                    val endExclusive = min(next + PART_WIDTH, total)
                    pending.addLast(
                        executor.submit(
                            PieceFetcher(
                                next,
                                endExclusive - 1,
                                this,
                                url,
                                headers,
                                recycler,
                            ),
                        ),
                    )
                    next = endExclusive
                }
            }
        } finally {
            // Interrupts fetchers still running after a break or failure, then waits up to 5 s for
            // them.
            executor.shutdownNow()
            executor.awaitTermination(5, TimeUnit.SECONDS)
        }
        return pos
    }

    // follow a master playlist to a variant, fetch the segments in parallel, append them
    // to temp in sequence order, and record to an index how many segments landed
    fun downloadPlaylist(
        playlistUrl: String,
        variantIndex: Int,
        headers: Map<String, String>,
        temp: File,
        progress: TripleCallbackHolder,
    ): HlsResult {
        var url = playlistUrl
        var body = HttpClient.fetchPlaylist(url, headers)
        if (!body.trimStart('\ufeff', ' ', '\n', '\r', '\t').startsWith("#EXTM3U")) {
            throw IOException("not an HLS playlist")
        }
        var variant = 0
        // At most three master-to-variant hops are followed, so a master that keeps pointing at
        // masters cannot loop forever.
        for (hop in 0..2) {
            if (!body.contains("#EXT-X-STREAM-INF")) break
            for (line in body.split("\n")) {
                val trimmed = line.trim()
                if (trimmed.startsWith("#EXT-X-SESSION-KEY:")) {
                    val system = VaultUtils.drmSystemOf(trimmed)
                    if (system.isNotEmpty()) throw ProtectedStreamException(system)
                }
            }
            // With no variant chosen, the current body is parsed as a media playlist.
            val chosen = VaultUtils.chooseVariant(VaultUtils.parseMasterPlaylist(body, url), variantIndex) ?: break
            url = chosen.url
            body = HttpClient.fetchPlaylist(url, headers)
            variant = chosen.height
        }
        val playlist = VaultUtils.parseMediaPlaylist(body, url)
        if (playlist.drm.isNotEmpty()) throw ProtectedStreamException(playlist.drm)
        val segments = playlist.segments
        if (segments.isEmpty()) throw IOException("playlist lists no segments")
        val segmentCount = segments.size.toLong()
        val index = indexFile(temp)
        val done: LongArray? = if (index.isFile) {
            val fields = index.readText().trim().split(" ")
            val values = fields.mapNotNull { it.toLongOrNull() }
            // An index is trusted only if the playlist still has the same segment count, the
            // landed count is within 0..count, and temp holds at least the recorded bytes;
            // anything else begins over.
            if (values.size == 3 && values[0] == segmentCount && values[1] in 0..segmentCount && values[2] >= 0 && temp.length() >= values[2]) {
                longArrayOf(values[1], values[2])
            } else null
        } else null
        var alreadyDone = 0L
        var fetchedBytes = 0L
        if (done == null) {
            indexFile(temp).delete()
        } else {
            alreadyDone = done[0]
            fetchedBytes = done[1]
            // Cutting temp back to the recorded byte count drops any part of a segment appended
            // after the last index write, so the next segment lands right after the last complete
            // one.
            RandomAccessFile(temp, "rw").use { it.setLength(fetchedBytes) }
        }
        val wasResumed = done != null
        val executor = Executors.newFixedThreadPool(threadCount)
        val initUrl = playlist.initUrl
        try {
            store.openForWrite(temp, wasResumed).use { out ->
                if (done == null) {
                    if (initUrl != null) {
                        val bytes = HttpClient.retryWithBackoff(
                            "segment",
                            10,
                            isCancelled,
                            ::lost,
                            RangeBytesFetch(playlist.initOffset, playlist.initLength, initUrl, headers),
                        ) as ByteArray
                        out.write(bytes)
                        fetchedBytes += bytes.size
                    }
                    out.flush()
                    // Recording zero segments right after the init segment lets a resume skip
                    // refetching it.
                    writeIndex(temp, segments.size, 0L, fetchedBytes)
                } else {
                    progress.dispatch(alreadyDone, segmentCount, fetchedBytes)
                }
                val futures = ArrayDeque<Future<*>>()
                var submitted = alreadyDone.toInt()

                fun fetchNextSegment() {
                    val segment = segments[submitted++] as Segment
                    // Segment files are numbered from 1, because submitted is incremented before
                    // the name is built: segment 0 becomes "<temp>.s1".
                    val target = File(temp.parentFile, "${temp.name}.s$submitted")
                    futures.addLast(executor.submit(SegmentFetcher(segment, headers, target, this)))
                }
                while (submitted < segments.size && futures.size < threadCount * 2) {
                    fetchNextSegment()
                }
                while (futures.isNotEmpty()) {
                    if (isCancelled()) throw CancelledException()
                    val piece = try {
                        // Taking futures in order keeps segments appended in playlist order.
                        futures.removeFirst().get() as File
                    } catch (e: ExecutionException) {
                        // Non-I/O causes are wrapped so callers see a single exception type.
                        throw e.cause as? IOException ?: IOException(e.cause)
                    }
                    fetchedBytes += store.openForRead(piece).use { it.copyTo(out, 65536) }
                    out.flush()
                    piece.delete()
                    markRecovered()
                    alreadyDone += 1
                    // each landed segment records the whole state:
                    // the segments landed so far, and the bytes they amount to
                    writeIndex(temp, segments.size, alreadyDone, fetchedBytes)
                    progress.dispatch(alreadyDone, segmentCount, fetchedBytes)
                    if (submitted < segments.size) fetchNextSegment()
                }
            }
        } finally {
            executor.shutdownNow()
            executor.awaitTermination(5, TimeUnit.SECONDS)
            // This also runs on failure: segment files of fetches in flight were never counted in
            // the index, so they are deleted here and fetched again on a resume.
            removeStale(temp)
        }
        return HlsResult(
            initUrl != null,
            playlist.totalDuration(),
            variant,
            fetchedBytes,
        )
    }

    // delete the per-segment files left beside the temporary file
    private fun removeStale(base: File) {
        val prefix = base.name + ".s"
        base.parentFile?.listFiles(
            FileFilter { file ->
                file.name.startsWith(prefix) && file.name.substring(prefix.length).toIntOrNull() != null
            },
        )?.forEach { it.delete() }
    }

    /**
     * Downloads url into dest, recording the total size in "<dest>.size"; a chunkSize of 0 or less
     * fetches the rest in one open-ended request.
     */
    fun resumeDownload(
        url: String,
        headers: Map<String, String>,
        dest: File,
        chunkSize: Long,
        progress: TripleCallbackHolder,
    ) {
        val size = File("${dest.path}.size")
        // A resume needs both dest and its size file; done is then the bytes already in dest.
        var done = if (dest.isFile && size.isFile) dest.length() else 0L
        var total = if (done > 0)
            // An unreadable size file leaves the total unknown (-1).
            size.readText().trim().toLongOrNull() ?: -1L
        else -1L
        val buffer = ByteArray(256 * 1024)
        var out = store.openForWrite(dest, done > 0)
        var attempt = 0
        // the size the download is taken to end at; -1 while unknown
        var expected = total

        // self-heal: the copy changed server-side (size mismatch, or a 200 where the offset
        // asked for bytes) - the stale copy is discarded and the download begun over
        fun restartFresh() {
            // The old stream is closed before dest is reopened without appending.
            out.close()
            done = 0
            total = -1
            expected = -1
            size.delete()
            out = store.openForWrite(dest, false)
        }
        try {
            // With chunked requests each pass fetches one range; the loop ends once the size is
            // known and reached.
            while (expected < 0 || done < expected) {
                try {
                    if (isCancelled()) throw CancelledException()
                    // rangeEnd is inclusive: a chunkSize of 1 MiB from 0 asks for bytes
                    // 0..1048575.
                    val rangeEnd = if (chunkSize > 0) done + chunkSize - 1 else null
                    HttpClient.INSTANCE.openRangeFrom(url, headers, done, rangeEnd).use { response ->
                        val responseBody = response.body ?: throw IOException("empty response")
                        val code = response.code
                        var copy = true
                        if (code == 206) {
                            val rangeTotal = response.header("Content-Range")?.substringAfterLast("/")?.toLongOrNull()
                            // A total differing from the recorded one means a changed copy.
                            if (total > 0 && rangeTotal != null && rangeTotal != total) {
                                restartFresh()
                                copy = false
                            } else if (rangeTotal != null) {
                                expected = rangeTotal
                                if (total < 0) {
                                    total = rangeTotal
                                    size.writeText(rangeTotal.toString())
                                }
                            }
                        } else {
                            // A 200 to a request with an offset carries the whole file, so the
                            // partial copy is dropped first.
                            if (done > 0) restartFresh()
                            val contentLength = responseBody.contentLength()
                            // An unknown length (-1) leaves expected open until the body ends.
                            expected = contentLength
                            if (contentLength > 0) {
                                total = contentLength
                                size.writeText(contentLength.toString())
                            }
                        }
                        if (copy) {
                            val startedAt = done
                            responseBody.byteStream().use { source ->
                                while (true) {
                                    if (isCancelled()) throw CancelledException()
                                    val count = source.read(buffer)
                                    if (count < 0) break
                                    out.write(buffer, 0, count)
                                    done += count.toLong()
                                    attempt = 0
                                    markRecovered()
                                    progress.dispatch(done, if (expected < 0) 0L else expected, done)
                                }
                            }
                            // with no size announced, a whole body or an empty range ends the file
                            if ((code != 206 || done == startedAt) && expected < 0) expected = done
                        }
                    }
                } catch (failure: CancelledException) {
                    throw failure
                } catch (failure: HttpStatusException) {
                    // a range past the end with no size known after some bytes:
                    // the bytes at hand are taken as the whole copy
                    if (failure.statusCode != 416 || expected >= 0 || done <= 0) throw failure
                    expected = done
                } catch (failure: IOException) {
                    // a full disk never heals; bypass the reconnect loop for the fast failure
                    if (failure.message?.contains("ENOSPC") == true) throw failure
                    if (!(HttpClient.networkAvailable.invoke() as Boolean)) {
                        lost()
                        HttpClient.waitForNetwork(isCancelled)
                    } else {
                        if (attempt + 1 > 9) throw failure
                        lost()
                        val cap = 8000L
                        var wait = 1000L shl attempt
                        if (wait > cap) wait = cap
                        HttpClient.sleepUnlessCancelled(wait, isCancelled)
                        attempt += 1
                    }
                }
            }
        } catch (failure: Throwable) {
            out.close()
            throw failure
        }
        out.close()
    }

    companion object {
        // bytes per piece of a parallel download
        private const val PART_WIDTH = 2L * 1024 * 1024

        // connections of a parallel download
        private const val PART_COUNT = 4

        // a file with less than this left to fetch goes over a single connection
        private const val UNSPLIT_START_SIZE = 8L * 1024 * 1024

        // the file beside the temporary file that records the segments written so far
        @JvmStatic
        fun indexFile(temp: File): File {
            return File("${temp.path}.idx")
        }

        // write the index through a staged file that is renamed over it
        @JvmStatic
        fun writeIndex(
            base: File,
            segmentCount: Int,
            doneSegments: Long,
            fetchedBytes: Long,
        ) {
            val index = indexFile(base)
            val staged = File(index.path + ".new")
            // Format "count done bytes", split on spaces by the reader; e.g. "120 37 52428800".
            staged.writeText("$segmentCount $doneSegments $fetchedBytes")
            staged.renameTo(index)
        }
    }
}
