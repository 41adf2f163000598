/*
 * Collects the vault's helper functions: naming and publishing download files through MediaStore,
 * creating and unlocking key slots, and parsing HLS playlists, ADTS audio, codec data and stored
 * metadata. Each key slot is sealed twice, first with an AES-GCM key derived from the PIN by
 * PBKDF2 and then with the device vault key, and unlockVault removes the layers in reverse order.
 * A recovery code seals the same private key separately, so unwrapPrivateKey can restore it
 * without the PIN. The object keeps no mutable state of its own; the slot helpers replace the
 * slots list of the VaultKeys they receive. parseMasterPlaylist returns variants sorted tallest
 * first, and chooseVariant depends on that order.
 */
package app.vault

import android.content.ContentValues
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import app.core.DeviceKeys
import app.setup.CreatedVault
import app.vault.CryptoUtils.aesGcmOpen
import app.vault.CryptoUtils.aesGcmSeal
import app.vault.CryptoUtils.decodePrivateKey
import app.vault.CryptoUtils.generateEcKeyPair
import app.vault.CryptoUtils.pbkdf2Key
import app.vault.CryptoUtils.randomBytes
import java.io.DataInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.nio.ByteBuffer
import java.security.PrivateKey
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object VaultUtils {

    /**
     * ADTS sampling-frequency table: parseAdtsFrames uses the header's 4-bit index directly as a
     * position here, so it stops at indices 13 to 15.
     */
    val sampleRates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    /**
     * Runs of path separators, reserved characters and control characters become one space,
     * whitespace collapses, and the result is cut to 120 characters before trailing dots and
     * spaces are stripped. For example, "a/b: c." becomes "a b c". If nothing is left, "video" is
     * used.
     */
    @JvmStatic fun sanitizeFileName(raw: String): String {
        val cleaned = raw.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), " ")
            .replace(Regex("\\s+"), " ").trim().take(120).trimEnd('.', ' ')
        return cleaned.ifEmpty { "video" }
    }

    @JvmStatic fun mimeTypeFor(ext: String): String = mimeForExtension(ext)

    /**
     * Matching ignores case, and any unlisted extension falls back to video/mp4.
     */
    @JvmStatic fun mimeForExtension(ext: String): String = when (ext.lowercase()) {
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "opus", "ogg" -> "audio/ogg"
        "flac" -> "audio/flac"
        "webm" -> "video/webm"
        "mkv" -> "video/x-matroska"
        "mov" -> "video/quicktime"
        else -> "video/mp4"
    }

    /**
     * A requested volume is used only if it is one of the secondary external volumes; otherwise
     * the primary Downloads collection is used. The row is created with IS_PENDING set, so it
     * stays hidden until markNotPending is called after the data is written.
     */
    @JvmStatic fun insertDownloadUri(context: Context, name: String, ext: String, volume: String?): Uri {
        val resolver = context.contentResolver
        val collection = if (volume != null && listExternalVolumes(context).contains(volume))
            MediaStore.Downloads.getContentUri(volume)
        else
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // Tries "name.ext", then "name (2).ext" ... "name (20).ext".
        for (index in 1..20) {
            val fileName = (if (index == 1) name else "$name ($index)") + "." + ext
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeForExtension(ext))
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/QuameRen")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // A failed insert, whether it throws or returns null, is treated as a name clash, and
            // the next numbered name is tried.
            val uri = try {
                resolver.insert(collection, values)
            } catch (ex: Exception) {
                null
            }
            if (uri != null) return uri
        }
        throw IOException("could not create the file in Downloads")
    }

    /**
     * Clears IS_PENDING so the finished download becomes visible to other apps; call it only after
     * all bytes are written to the uri from insertDownloadUri.
     */
    @JvmStatic fun markNotPending(context: Context, uri: Uri) {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        context.contentResolver.update(uri, values, null, null)
    }

    /**
     * The primary volume is removed because insertDownloadUri already uses it as the default. Any
     * failure gives an empty list, which makes every volume request fall back to primary storage.
     */
    @JvmStatic fun listExternalVolumes(context: Context): List<String> =
        try {
            MediaStore.getExternalVolumeNames(context)
                .filterNot { it == MediaStore.VOLUME_EXTERNAL_PRIMARY }.sorted()
        } catch (ex: Exception) {
            emptyList()
        }

    /**
     * Produces a 20-character recovery code from a 32-symbol alphabet that lacks I, L, O and U. 13
     * random bytes give 104 bits, of which 100 are used at 5 bits per character. The code is
     * grouped as XXXX-XXXX-XXXX-XXXX-XXXX.
     */
    @JvmStatic fun generateCode(): String {
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        val bytes = randomBytes(13)
        var acc = 0
        var bits = 0
        val sb = StringBuilder()
        for (b in bytes) {
            acc = (acc shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5 && sb.length < 20) {
                bits -= 5
                sb.append(alphabet[(acc shr bits) and 0x1F])
            }
            // Keeps only the bits not yet emitted, so acc never holds more than 12 bits after the
            // next shift.
            acc = acc and ((1 shl bits) - 1)
        }
        return sb.toString().chunked(4).joinToString("-")
    }

    @JvmStatic fun normalizeCode(code: String): String {
        val cleaned = code.uppercase().filter { it.isLetterOrDigit() }
        return cleaned.map {
            when (it) {
                'I', 'L' -> '1'
                'O' -> '0'
                'U' -> 'V'
                else -> it
            }
        }.joinToString("")
    }

    /**
     * Slot 0 seals a new EC private key under the PIN. Slot 1 holds an unrelated key pair sealed
     * under a random 32-hex-character PIN that is never returned. The real private key is also
     * sealed under the normalized recovery code with 120000 PBKDF2 rounds, and the clear code is
     * returned once in CreatedVault.
     */
    @JvmStatic fun createVault(pin: String, iterations: Int): CreatedVault {
        val pair = generateEcKeyPair()
        val padded = sealEntry(
            pair.private.encoded, pair.public.encoded, pin, iterations,
            randomBytes(8).joinToString("") { "%02x".format(it) },
        )
        val code = generateCode()
        val codeSalt = randomBytes(16)
        val codeBox = aesGcmSeal(
            pbkdf2Key(normalizeCode(code), codeSalt, 120000), pair.private.encoded,
        )
        val keys = VaultKeys(
            listOf(padded, newEntryForKey(iterations)),
            codeSalt, 120000,
            codeBox, 0, 0L, false, null,
        )
        return CreatedVault(keys, pair.private, code)
    }

    /**
     * Makes a slot for a fresh key pair whose PIN is 16 random bytes in hex and is discarded, so
     * the slot carries a random label, salt and key.
     */
    fun newEntryForKey(iterations: Int): KeySlot {
        val real = generateEcKeyPair()
        return sealEntry(
            real.private.encoded, real.public.encoded, randomBytes(16).joinToString("") { "%02x".format(it) }, iterations,
            randomBytes(8).joinToString("") { "%02x".format(it) },
        )
    }

    fun sealEntry(
        privateEncoded: ByteArray,
        publicEncoded: ByteArray,
        pin: String,
        iterations: Int,
        label: String,
    ): KeySlot {
        val salt = randomBytes(16)
        // Inner layer: the private key encrypted with AES-GCM under a key derived from the PIN,
        // the fresh 16-byte salt and the given rounds.
        val privateBox = aesGcmSeal(pbkdf2Key(pin, salt, iterations), privateEncoded)
        // Second layer with the device key; the IV is stored in front of the ciphertext.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, DeviceKeys.getVaultKey(true))
        // unlockVault reads the first 12 bytes of this box as the GCM IV with a 128-bit tag, so
        // the cipher must produce a 12-byte IV here.
        val sealed = cipher.iv + cipher.doFinal(privateBox)
        return KeySlot(label, salt, iterations, sealed, publicEncoded)
    }

    /**
     * Every slot is tried with the same PIN, and the first slot that opens sets KeyState with its
     * index; later matches are ignored. UnlockRefused is returned only if no slot opened and at
     * least one slot's device layer failed or no device key was available. Otherwise a PIN that
     * matches nothing gives Empty.
     */
    @JvmStatic fun unlockVault(keys: VaultKeys, pin: String): SlotUnlockResult {
        var state: SlotUnlockResult = Empty.INSTANCE
        var keystoreFailed = false
        keys.slots.forEachIndexed { index, entry ->
            val pinKey = pbkdf2Key(pin, entry.salt, entry.rounds)
            val box = entry.box
            val inner = try {
                val deviceKey = DeviceKeys.getVaultKey(false)
                if (deviceKey != null) {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, deviceKey, GCMParameterSpec(128, box, 0, 12))
                    cipher.doFinal(box, 12, box.size - 12)
                } else null
            } catch (ex: Exception) {
                Log.w("QuameRen", "device key refused: ${ex.javaClass.simpleName}")
                null
            }
            if (inner == null) {
                keystoreFailed = true
                return@forEachIndexed
            }
            // A null result from aesGcmOpen means the PIN-derived key did not authenticate this
            // slot, so the loop moves on to the next slot.
            val privateRaw = aesGcmOpen(pinKey, inner) ?: return@forEachIndexed
            if (state is Empty) {
                state = KeyState(index, decodePrivateKey(privateRaw))
            }
        }
        return if (state is Empty && keystoreFailed) UnlockRefused.INSTANCE else state
    }

    /**
     * Recovery path: derives the key from the normalized code with the stored salt and rounds. A
     * wrong code makes aesGcmOpen return null, so the result is null.
     */
    @JvmStatic fun unwrapPrivateKey(
        salt: ByteArray, iterations: Int, box: ByteArray, code: String,
    ): java.security.PrivateKey? {
        val key = pbkdf2Key(VaultUtils.normalizeCode(code), salt, iterations)
        val raw = aesGcmOpen(key, box) ?: return null
        return decodePrivateKey(raw)
    }

    /**
     * Reseals one slot with a new PIN and round count while keeping its label and public key. The
     * slots list is replaced rather than edited in place.
     */
    @JvmStatic fun replaceEntry(keys: VaultKeys, index: Int, privateKey: java.security.PrivateKey, pin: String, iterations: Int) {
        val current = keys.slots[index]
        val fresh = sealEntry(privateKey.encoded, current.publicKey, pin, iterations, current.id)
        keys.slots = keys.slots.mapIndexed { position, entry -> if (position == index) fresh else entry }
    }

    /**
     * Reseals slot 0 for the current key under the new PIN and rounds, then gives slot 1 a fresh
     * random key pair while keeping slot 1's label. It needs at least two slots, and any slots
     * after index 1 are dropped.
     */
    @JvmStatic fun reencryptEntries(keys: VaultKeys, iterations: Int, currentKey: java.security.PrivateKey, pin: String) {
        replaceEntry(keys, 0, currentKey, pin, iterations)
        val rotated = newEntryForKey(iterations)
        keys.slots = listOf(keys.slots[0], KeySlot(keys.slots[1].id, rotated.salt, rotated.rounds, rotated.box, rotated.publicKey))
    }

    /**
     * Seals a new key pair under the given PIN as slot 1 and keeps slot 1's label. As in the other
     * slot helpers, the result always has exactly two slots.
     */
    @JvmStatic fun replaceSecondSlot(keys: VaultKeys, pin: String, iterations: Int) {
        val pair = generateEcKeyPair()
        keys.slots = listOf(
            keys.slots[0],
            sealEntry(pair.private.encoded, pair.public.encoded, pin, iterations, keys.slots[1].id),
        )
    }

    /**
     * Same as the second step of reencryptEntries: slot 1 gets a fresh pair under a discarded
     * random PIN.
     */
    fun resetSecondSlot(keys: VaultKeys, iterations: Int) {
        val rotated = newEntryForKey(iterations)
        keys.slots = listOf(keys.slots[0], KeySlot(keys.slots[1].id, rotated.salt, rotated.rounds, rotated.box, rotated.publicKey))
    }

    /**
     * Splits an Annex B csd-0 buffer into NAL units at 00 00 01 start codes and sorts them by NAL
     * type (7 for SPS, 8 for PPS). The SPS units are rewritten into csd-0 and the PPS units into
     * csd-1, each behind a 4-byte start code. If either kind is missing, the format is left
     * unchanged.
     */
    @JvmStatic fun splitCodecConfig(format: MediaFormat) {
        val buffer = format.getByteBuffer("csd-0") ?: return
        val bytes = ByteArray(buffer.remaining())
        // duplicate() reads the bytes without moving the position of the format's own buffer.
        buffer.duplicate().get(bytes)
        val unitStarts = ArrayList<Int>()
        var index = 0
        while (index + 2 < bytes.size) {
            if (bytes[index].toInt() == 0 && bytes[index + 1].toInt() == 0 && bytes[index + 2].toInt() == 1) {
                unitStarts.add(index + 3)
                index += 3
            } else {
                index++
            }
        }
        val units = unitStarts.mapIndexed { position, start ->
            val nextStart = if (position + 1 < unitStarts.size) unitStarts[position + 1] - 3 else bytes.size
            var end = nextStart
            // Trailing zeros are trimmed, so the extra leading zero of a 4-byte start code (00 00
            // 00 01) is not kept in the previous unit.
            while (end > start && bytes[end - 1].toInt() == 0) end--
            bytes.copyOfRange(start, end)
        }.filter { it.isNotEmpty() }
        val sps = units.filter { (it[0].toInt() and 31) == 7 }
        val pps = units.filter { (it[0].toInt() and 31) == 8 }
        if (sps.isEmpty() || pps.isEmpty()) return
        fun annexB(list: List<ByteArray>) =
            list.fold(ByteArray(0)) { acc, item -> acc + startCode + item }
        format.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(sps)))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(annexB(pps)))
    }

    /**
     * First pass: for each audio rendition group, the first URI is kept, but a later entry marked
     * DEFAULT=YES replaces it. Second pass: each STREAM-INF line takes the next line that is
     * neither empty nor a tag as its URI. For example, RESOLUTION=1280x720 gives a width of 1280
     * and a height of 720. Variants come out sorted by height, then bandwidth, both descending.
     */
    @JvmStatic fun parseMasterPlaylist(content: String, base: String): List<SiteOption> {
        val lines = content.split("\n").map { it.trim() }
        val audioGroups = HashMap<String, String>()
        for (line in lines) {
            if (!line.startsWith("#EXT-X-MEDIA:")) continue
            if (line.extractAttribute("TYPE") != "AUDIO") continue
            val group = line.extractAttribute("GROUP-ID") ?: continue
            val audioUrl = line.extractAttribute("URI")?.let { resolveUrl(base, it) } ?: continue
            if (audioGroups.containsKey(group) && line.extractAttribute("DEFAULT") != "YES") continue
            audioGroups[group] = audioUrl
        }
        val options = mutableListOf<SiteOption>()
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            if (!line.startsWith("#EXT-X-STREAM-INF")) { index++; continue }
            val bandwidth = line.extractAttribute("BANDWIDTH")?.toLongOrNull() ?: 0L
            val resolution = line.extractAttribute("RESOLUTION")?.split("x", "X")
            val width = resolution?.getOrNull(0)?.toIntOrNull() ?: 0
            val height = resolution?.getOrNull(1)?.toIntOrNull() ?: 0
            val codecs = line.extractAttribute("CODECS") ?: ""
            val audioUrl = line.extractAttribute("AUDIO")?.let { audioGroups[it] } ?: ""
            var next = index + 1
            while (next < lines.size && (lines[next].isEmpty() || lines[next].startsWith("#"))) next++
            val uri = lines.getOrNull(next)
            if (!uri.isNullOrEmpty()) {
                val variantUrl = resolveUrl(base, uri)
                if (variantUrl != null) options.add(SiteOption(
                    url = variantUrl, bandwidth = bandwidth, width = width, height = height,
                    codecs = codecs,
                    audioUrl = audioUrl,
                ))
            }
            // When no URI line follows, next equals lines.size, so the loop ends.
            index = next + 1
        }
        return options.sortedWith(
            compareByDescending<SiteOption> { it.height }
                .thenByDescending { it.bandwidth },
        )
    }

    /**
     * The name must stand at the start or after a colon or comma, so TYPE=AUDIO does not match
     * AUDIO=. A quoted value is taken whole, commas included, and the quotes are removed. The name
     * is placed into the pattern as is, and matching ignores case.
     */
    fun String.extractAttribute(name: String): String? {
        val found = Regex("(?:^|[:,])$name=(\"[^\"]*\"|[^,]*)", RegexOption.IGNORE_CASE).find(this) ?: return null
        return found.groupValues[1].trim('"')
    }

    /**
     * Spaces are encoded as %20 before resolving against the base. A malformed base or reference
     * gives null instead of throwing.
     */
    fun resolveUrl(base: String, ref: String): String? = try {
        URI(base).resolve(URI(ref.replace(" ", "%20"))).toString()
    } catch (ex: Exception) {
        null
    }

    /**
     * Gives an empty string when there is no METHOD or it is NONE. A KEYFORMAT that contains a
     * listed name or hex fragment gives that system's name. Any other format, including the
     * default identity, gives the method itself, such as AES-128.
     */
    fun drmSystemOf(line: String): String {
        val method = line.extractAttribute("METHOD")?.uppercase().orEmpty()
        if (method.isEmpty() || method == "NONE") return ""
        val format = line.extractAttribute("KEYFORMAT")?.lowercase() ?: "identity"
        return when {
            format.contains("widevine") || format.contains("edef8ba9") -> "Widevine"
            format.contains("playready") || format.contains("9a04f079") -> "PlayReady"
            format.contains("streamingkeydelivery") || format.contains("94ce86fb") -> "FairPlay"
            else -> method
        }
    }

    /**
     * "#EXTINF:" is 8 characters long, so "#EXTINF:6.006,title" counts as 6.006. Unparsable
     * durations count as 0.
     */
    @JvmStatic fun sumExtinfDurations(text: String): Double =
        text.split("\n").map { it.trim() }
            .filter { it.startsWith("#EXTINF:") }
            .sumOf { it.substring(8).substringBefore(",").trim().toDoubleOrNull() ?: 0.0 }

    /**
     * Tags apply to the next URI line. Pending duration and byte range are cleared after each URI
     * line even if it fails to resolve, and a duration is recorded only for a resolved segment, so
     * segments and durations stay the same length. The last key tag that names a system decides
     * drmSystem.
     */
    @JvmStatic fun parseMediaPlaylist(content: String, base: String): MediaPlaylist {
        val segments = ArrayList<Segment>()
        val durations = ArrayList<Double>()
        var initUrl: String? = null
        var initSize: Long? = null
        var initOffset: Long? = null
        var drmSystem = ""
        var pendingDuration = 0.0
        val nextOffsetByUrl = HashMap<String, Long>()
        var pendingSize: Long? = null
        var pendingStart: Long? = null
        for (raw in content.split("\n")) {
            val line = raw.trim()
            if (line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-SESSION-KEY:")) {
                val system = drmSystemOf(line)
                if (system.isNotEmpty()) drmSystem = system
            } else if (line.startsWith("#EXT-X-MAP:")) {
                line.extractAttribute("URI")?.let { initUrl = resolveUrl(base, it) }
                line.extractAttribute("BYTERANGE")?.let { range ->
                    val parts = range.split("@")
                    initSize = parts.getOrNull(0)?.toLongOrNull()
                    // A BYTERANGE of "720" gives size 720 and offset 0, and "720@100" gives offset
                    // 100.
                    initOffset = parts.getOrNull(1)?.toLongOrNull() ?: 0L
                }
            } else if (line.startsWith("#EXTINF:")) {
                pendingDuration = line.substring(8).substringBefore(",").trim().toDoubleOrNull() ?: 0.0
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                // "#EXT-X-BYTERANGE:" is 17 characters, so the rest is the value in the form
                // length[@start].
                val parts = line.substring(17).split("@")
                pendingSize = parts[0].trim().toLongOrNull()
                pendingStart = parts.getOrNull(1)?.trim()?.toLongOrNull()
            } else if (line.isNotEmpty() && !line.startsWith("#")) {
                resolveUrl(base, line)?.let { url ->
                    val size = pendingSize
                    val start = pendingStart
                    if (size != null && size > 0) {
                        // Without an explicit start the range continues where the previous one of this URL ended.
                        val offset = start ?: (nextOffsetByUrl[url] ?: 0L)
                        segments.add(Segment(url, offset, size))
                        nextOffsetByUrl[url] = offset + size
                    } else segments.add(Segment(url, null, null))
                    durations.add(pendingDuration)
                }
                pendingSize = null
                pendingStart = null
                pendingDuration = 0.0
            }
        }
        return MediaPlaylist(segments, durations, initUrl, initOffset, initSize, drmSystem)
    }

    /**
     * Reads back-to-back ADTS frames and stops at the first bad sync word, bad frequency index or
     * frame that runs past size. The frame length in bits 30 to 42 includes the header, which is 7
     * bytes, or 9 when a CRC is present. timeUs holds a running sample count (1024 samples per raw
     * block), which is turned into microseconds for each chunk. For example, the second frame at
     * 44100 Hz starts at 1024 × 1000000 / 44100 = 23219 µs.
     */
    @JvmStatic fun parseAdtsFrames(body: ByteBuffer, size: Int): ArrayList<SampleChunk>? {
        var offset = 0
        var timeUs = 0L
        val chunks = ArrayList<SampleChunk>()
        while (offset + 7 <= size) {
            val header = IntArray(7) { body.get(offset + it).toInt() and 0xFF }
            if (header[0] != 0xFF || (header[1] and 0xF6) != 0xF0) break
            val headerLen = if ((header[1] and 0x01) == 0x01) 7 else 9
            val freqIndex = (header[2] shr 2) and 0x0F
            if (freqIndex !in sampleRates.indices) break
            val sampleRate = sampleRates[freqIndex]
            val bytes = ((header[3] and 0x03) shl 11) or (header[4] shl 3) or (header[5] shr 5)
            if (bytes <= headerLen || offset + bytes > size) break
            chunks.add(SampleChunk(offset + headerLen, bytes - headerLen, timeUs * 1_000_000 / sampleRate))
            timeUs += ((header[6] and 0x03) + 1) * 1024L
            offset += bytes
        }
        // Null, not an empty list, tells the caller that no valid frame was found at offset 0.
        return chunks.ifEmpty { null }
    }

    // Maps the indices of repeated timestamps to times that fill the gaps on the most common step.
    fun keyframeStep(times: ArrayList<Long>): Map<Int, Long> {
        // Indices whose timestamp has already appeared earlier in the list; this check is
        // quadratic in the number of samples.
        val duplicates = times.indices.filter { index ->
            times.take(index).contains(times[index])
        }
        if (duplicates.isEmpty() || times.size < 32) return emptyMap()
        val unique = times.toHashSet().sorted()
        val steps = unique.zipWithNext { a, b -> b - a }
        // The grid is the most frequent gap between sorted unique timestamps.
        val grid = steps.groupingBy { it }.eachCount()
            .maxByOrNull { it.value }?.key ?: return emptyMap()
        if (grid <= 0) return emptyMap()
        val firstOffset = times.take(16).minOrNull() ?: return emptyMap()
        val positions = mutableListOf<Long>()
        // Each pair holds a lower and an upper unique timestamp. Steps of one grid are generated
        // between them until within half a step of the upper one. For example, the pair 0 and 100
        // with a grid of 33 gives 33 and 66. Pairs whose upper timestamp is past firstOffset are
        // not used.
        for ((index, end) in unique.zipWithNext()) {
            if (end > firstOffset) break
            var position = index + grid
            while (end - position > grid / 2) {
                positions.add(position)
                position += grid
            }
        }
        // The result is all or nothing: unless exactly one filled time exists per duplicate,
        // nothing is remapped.
        if (positions.size != duplicates.size) return emptyMap()
        return duplicates.zip(positions).toMap()
    }

    /**
     * Collects at most 300 sample times from one track. The extractor is released in every case,
     * and any failure gives an empty map.
     */
    @JvmStatic fun keyframeStepForTrack(source: MediaSource, track: Int): Map<Int, Long> {
        val reader = MediaExtractor()
        return try {
            source.configure(reader)
            reader.selectTrack(track)
            val times = ArrayList<Long>()
            while (times.size < 300) {
                val when_ = reader.sampleTime
                if (when_ < 0) break
                times.add(when_)
                if (!reader.advance()) break
            }
            keyframeStep(times)
        } catch (ex: Exception) {
            emptyMap()
        } finally {
            reader.release()
        }
    }

    /**
     * Each track is selected alone, rewound to 0 and scanned for at most 300 samples to find the
     * earliest time across all tracks. If there are no samples or an error occurs, the result is
     * 0.
     */
    @JvmStatic fun firstSampleTime(source: MediaSource, tracks: Set<Int>): Long {
        val reader = MediaExtractor()
        return try {
            source.configure(reader)
        var lowest = Long.MAX_VALUE
        for (track in tracks) {
            reader.selectTrack(track)
            reader.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            for (count in 0 until 300) {
                val time = reader.sampleTime
                if (time < 0) break
                lowest = minOf(lowest, time)
                if (!reader.advance()) break
            }
            reader.unselectTrack(track)
        }
        if (lowest == Long.MAX_VALUE) 0L else lowest
    } catch (ex: Exception) {
        0L
    } finally {
        reader.release()
    }
}
    /**
     * The size estimate is the sum of the known byte counts. When neither count is known, it is
     * derived from the bitrates, treated as kilobits per second. For example, 1000 + 128 kbit/s
     * over 60 s gives 1000 × 1128 / 8 × 60 = 8460000 bytes, and the bitrate field becomes 1128000
     * bit/s.
     */
    fun mergeStreamInfo(
        title: String, uploader: String,
        video: VideoFormat?, audio: VideoFormat?,
        container: String, durationSeconds: Double,
    ): Pick {
        val videoBytes = video?.bytes ?: 0L
        val audioBytes = audio?.bytes ?: 0L
        val bitrates = (video?.tbr ?: 0.0) + (audio?.tbr ?: 0.0)
        val estimate = if (videoBytes + audioBytes > 0) {
            videoBytes + audioBytes
        } else if (durationSeconds > 0) {
            (1000 * bitrates / 8 * durationSeconds).toLong()
        } else 0L
        return Pick(
            title, uploader,
            video?.width ?: 0, video?.shortSide() ?: 0,
            container,
            video?.let { MediaTrack(it.url, it.isHls, it.headers, it.chunkSize, it.bytes) },
            audio?.let { MediaTrack(it.url, it.isHls, it.headers, it.chunkSize, it.bytes) },
            estimate,
            (bitrates * 1000).toLong(),
        )
    }

    /**
     * An explicit JSON null gives an empty string instead of the text that optString would give
     * for it.
     */
    fun optStringOrEmpty(key: String, json: JSONObject): String =
        if (json.isNull(key)) "" else json.optString(key)

    /**
     * Only name is required. Other missing fields default to 0 or an empty string, and an empty
     * thumb means there is no thumbnail. A null or malformed document, a missing name or invalid
     * Base64 in thumb makes the whole entry null.
     */
    @JvmStatic fun parseItem(id: String, json: String?): VaultEntry? =
        try {
            val obj = JSONObject(json)
            val name = obj.getString("name")
            val ext = obj.optString("ext")
            val host = obj.optString("host")
            val bytes = obj.optLong("bytes")
            val at = obj.optLong("at")
            val width = obj.optInt("w")
            val height = obj.optInt("h")
            val duration = obj.optLong("dur")
            val position = obj.optLong("pos")
            val thumb = obj.optString("thumb").takeIf { it.isNotEmpty() }
            val thumbBytes = thumb?.let { Base64.getDecoder().decode(it) }
            val trashed = obj.optLong("trashed")
            VaultEntry(id, name, ext, host, bytes, at, width, height, duration, position, thumbBytes, trashed)
        } catch (ex: Exception) {
            null
        }

    /**
     * Fewer than 5 failures means no wait. After that, the wait is what remains of the cap since
     * finished, clamped to between 0 and the cap. For example, 6 failures, finished at 100000 and
     * now at 130000 give 30000 ms. If now is before finished, the cap is returned.
     */
    @JvmStatic fun backoffMillis(failures: Int, finished: Long, now: Long): Long {
        val cap = when {
            failures < 5 -> 0L
            failures == 5 -> 30_000L
            failures == 6 -> 60_000L
            failures == 7 -> 5 * 60_000L
            else -> 15 * 60_000L
        }
        val raw = finished + cap - now
        val wait = if (raw < 0) 0L else raw
        return if (wait > cap) cap else wait
    }

    /**
     * Four-byte Annex B prefix that splitCodecConfig puts in front of each SPS and PPS unit.
     */
    val startCode = byteArrayOf(0, 0, 0, 1)

    /**
     * Ranks by short side, then width, then tbr, then byte count; first() throws on an empty list.
     */
    fun pickBestFormat(formats: ArrayList<VideoFormat>): VideoFormat =
        formats.sortedWith(
            compareByDescending<VideoFormat> { it.shortSide() }
                .thenByDescending { it.width }
                .thenByDescending { it.tbr }
                .thenByDescending { it.bytes },
        ).first()

    /**
     * Expects variants in descending height order, as parseMasterPlaylist returns them. A limit of
     * zero or less picks the first variant. Otherwise the first variant with a known height no
     * taller than 1.1 × maxHeight is chosen; for example, maxHeight 1080 accepts a height of 1188.
     * If every known height is too tall, the last one, the shortest, is returned.
     */
    @JvmStatic fun chooseVariant(variants: List<SiteOption>, maxHeight: Int): SiteOption? {
        if (variants.isEmpty()) {
            return null
        }
        if (maxHeight <= 0) {
            return variants[0]
        }
        val sorted = variants.filter { variant -> variant.height > 0 }
        if (sorted.isEmpty()) return variants[0]
        val limit = maxHeight * 1.1
        val within = sorted.firstOrNull { v -> v.height <= limit }
        return within ?: sorted.last()
    }

    @JvmStatic fun readVaultFileHeader(file: RandomAccessFile): VaultHeader {
        // The largest possible header is 4 + 4 + 7 + 2 + 4096 = 4113 bytes, so 8192 bytes are
        // enough. A shorter file makes the stream parser fail with an EOF error.
        file.seek(0); val probe = ByteArray(minOf(file.length(), 8192).toInt())
        file.readFully(probe); return readVaultHeader(DataInputStream(probe.inputStream()))
    }

    /**
     * Big-endian layout: a 4-byte magic value, then the chunk size as an int between 1024 and
     * 16777216, a 7-byte nonce, and an unsigned short key-box length between 1 and 4096 followed
     * by the box. Any violation throws IOException.
     */
    @JvmStatic fun readVaultHeader(stream: DataInputStream): VaultHeader {
        val m = ByteArray(4); stream.readFully(m); if (!m.contentEquals(VaultHeader.MAGIC)) throw IOException("not a vault file")
        val cs = stream.readInt(); if (1024 > cs || cs > 16777216) throw IOException("bad chunk size")
        val nonce = ByteArray(7); stream.readFully(nonce); val len = stream.readUnsignedShort()
        if (len == 0 || len > 4096) throw IOException("bad key size")
        val box = ByteArray(len); stream.readFully(box); return VaultHeader(cs, nonce, box)
    }
}
