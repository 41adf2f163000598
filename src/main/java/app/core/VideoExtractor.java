/*
 * Turns a YouTube or Vimeo page or embed URL into downloadable picks by running yt-dlp through
 * Chaquopy's Python on a two-thread pool. keyOf reduces every form of a URL to one key. lookup
 * uses pending under lock so that requests for the same key share one task. extract does the
 * blocking work and caches each ScanResult in resultCache. It splits yt-dlp's formats into video
 * and audio, groups the video by short side, pairs each group's best video with a fitting audio
 * track and sorts the picks tallest first.
 */
package app.core;

import android.content.Context;

import app.vault.Pick;
import app.vault.VaultUtils;
import app.vault.VideoFormat;

import com.chaquo.python.Kwarg;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;
import com.quameren.android.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the streams of an embedded player (YouTube, Vimeo) with the bundled yt-dlp engine, off
 * the main thread. Results are kept per key, and a key being looked up is not started twice.
 */
public final class VideoExtractor {
    /**
     * Two workers, so at most two extractions run at once and further tasks wait in the queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2, new NamedThreadFactory(0));
    /**
     * Guards pending only; resultCache is guarded by its own monitor.
     */
    public static final Object lock = new Object();
    /**
     * Futures by key; lookup returns an entry it finds here instead of starting a new task.
     */
    public static final HashMap<String, Future> pending = new HashMap<String, Future>();
    public static final HashMap<String, ScanResult> resultCache = new HashMap<String, ScanResult>();
    /**
     * Eleven characters from the URL-safe set; matches() is used, so longer or shorter IDs are
     * rejected.
     */
    public static final Pattern YOUTUBE_ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    public static final Pattern VIMEO_ID = Pattern.compile("[0-9]+");

    /**
     * The watch URL for a YouTube or Vimeo page or embed URL, or null for any other URL. For
     * example "https://www.youtube-nocookie.com/embed/abcdefghijk?autoplay=1" gives
     * "https://www.youtube.com/watch?v=abcdefghijk".
     */
    public static String normalizeEmbedUrl(String url) {
        URI uri;
        try {
            // A malformed URL throws URISyntaxException, which becomes null instead of reaching
            // the caller.
            uri = new URI(url);
        } catch (Exception e) {
            return null;
        }
        String host = uri.getHost();
        // A relative URL or a scheme such as mailto: has no host.
        if (host == null) {
            return null;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        } else if (host.startsWith("m.")) {
            host = host.substring(2);
        }
        // The raw path keeps percent-escapes, so an escaped ID fails the pattern check below.
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String id = null;
        if (host.equals("youtube.com") || host.equals("youtube-nocookie.com")) {
            if (path.startsWith("/embed/")) {
                // 7 is the length of "/embed/", and segment stops at the next slash.
                id = segment(path, 7);
            } else if (path.startsWith("/shorts/")) {
                id = segment(path, 8);
            } else if (path.equals("/watch") && uri.getRawQuery() != null) {
                // Takes the first v= parameter; its raw value is checked, so "v=abc&v=..." uses
                // "abc" and then fails the length check.
                for (String param : uri.getRawQuery().split("&")) {
                    if (param.startsWith("v=")) {
                        id = param.substring(2);
                        break;
                    }
                }
            }
        } else if (host.equals("youtu.be")) {
            id = segment(path, 1);
        } else if (host.equals("player.vimeo.com") && path.startsWith("/video/") || host.equals("vimeo.com")) {
            // For "vimeo.com/123456" the segment after the leading slash gives "123456".
            String video = segment(path, path.startsWith("/video/") ? 7 : 1);
            // The Vimeo branch returns here and never reaches the YouTube check; a non-numeric
            // segment such as "channels" gives null.
            return VIMEO_ID.matcher(video).matches() ? "https://player.vimeo.com/video/" + video : null;
        }
        // Every other host leaves id null and ends here with null.
        if (id == null || !YOUTUBE_ID.matcher(id).matches()) {
            return null;
        }
        return "https://www.youtube.com/watch?v=" + id;
    }

    /**
     * Returns the text from start up to the next '/' or the end of the path; ("/embed/abc/x", 7)
     * gives "abc".
     */
    public static String segment(String path, int start) {
        int end = path.indexOf('/', start);
        return end < 0 ? path.substring(start) : path.substring(start, end);
    }

    /** BrowserActivity's names for normalizeEmbedUrl and keyOf. */
    public static String lookupTarget(String url) {
        return normalizeEmbedUrl(url);
    }

    public static String normalize(String url) {
        return keyOf(url);
    }

    /** The key of a video: its watch URL when it has one, else the URL itself. */
    public static String keyOf(String url) {
        // A URL that is not a video is returned unchanged, so it still serves as its own key.
        String normalized = normalizeEmbedUrl(url);
        return normalized != null ? normalized : url;
    }

    /**
     * Starts the extraction of embedUrl on the extractor's threads, or returns the one already
     * running for the same key. origin is sent as the Referer.
     */
    public static Future<ScanResult> lookup(Context context, String embedUrl, String origin) {
        // Keying by the normalized URL lets the embed, shorts and watch forms of one video share a
        // task.
        String key = keyOf(embedUrl);
        // The check and the insert happen under one lock, so two callers cannot both start a task
        // for the same key.
        synchronized (lock) {
            Future running = pending.get(key);
            if (running != null) {
                return running;
            }
            // The application context is used so that a running task holds no Activity reference.
            FutureTask<ScanResult> task = new FutureTask<ScanResult>(new CachedFetchCallable(context.getApplicationContext(), key, origin));
            pending.put(key, task);
            // The FutureTask is both the job run on the pool and the handle given back to callers.
            executor.execute(task);
            return task;
        }
    }

    /**
     * Blocking: asks yt-dlp for the video's formats and turns them into picks, best first. A
     * video with no usable format throws, and its message is shown to the user.
     */
    public static ScanResult extract(Context context, String key, String origin) throws Exception {
        // The monitor is released before the slow work below, so other keys are not held up while
        // this one is extracted.
        synchronized (resultCache) {
            ScanResult cached = resultCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // Chaquopy's Python.start throws if it is called a second time, so it runs only on the
        // first extraction in the process.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(context));
        }
        Python python = Python.getInstance();
        PyObject builtins = python.getBuiltins();
        // A Referer header is added only when origin is given; otherwise the headers are an empty
        // dict.
        PyObject headers = origin != null ? builtins.callAttr("dict", new Kwarg("Referer", origin)) : builtins.callAttr("dict");
        // noplaylist makes a watch URL that also names a list fetch only the single video.
        PyObject ydl = python.getModule("yt_dlp").callAttr("YoutubeDL", builtins.callAttr("dict",
                new Kwarg("quiet", true), new Kwarg("noplaylist", true), new Kwarg("http_headers", headers)));
        // download=False fetches metadata only; network or extractor errors are thrown to the
        // caller.
        PyObject info = ydl.callAttr("extract_info", key, new Kwarg("download", false));
        // sanitize_info makes the info JSON-serializable, and the json.dumps round trip turns the
        // Python dict into a JSONObject.
        JSONObject json = new JSONObject(python.getModule("json").callAttr("dumps", ydl.callAttr("sanitize_info", info)).toString());

        double duration = json.optDouble("duration", 0.0d);
        // The negated comparison also turns NaN into 0, since NaN > 0 is false.
        if (!(duration > 0.0d)) {
            duration = 0.0d;
        }
        JSONArray formats = json.optJSONArray("formats");
        if (formats == null) {
            // A single-format result carries its URL at the top level, so the info object itself
            // becomes the only format.
            formats = new JSONArray().put(json);
        }
        ArrayList<VideoFormat> videos = new ArrayList<VideoFormat>();
        ArrayList<VideoFormat> audios = new ArrayList<VideoFormat>();
        for (int i = 0; i < formats.length(); i++) {
            JSONObject f = formats.optJSONObject(i);
            if (f == null) {
                continue;
            }
            VideoFormat format = toFormat(f);
            // DRM streams cannot be saved; storyboards and other non-HTTP protocols are skipped.
            if (format.drm || format.url.length() == 0 || !(format.isHttp() || format.isHls())) {
                continue;
            }
            // vcodec "none" marks audio-only; video formats that also hold audio stay in videos,
            // and formats with neither are dropped.
            if (!format.vcodec.equals("none")) {
                videos.add(format);
            } else if (format.hasAudio()) {
                audios.add(format);
            }
        }
        // Audio: no "-drc" copies, no "low" notes, then the highest bitrate.
        Collections.sort(audios, new SortComparator(4, new SortComparator(2, new app.vault.KeyComparator(2))));

        ArrayList<Pick> picks = new ArrayList<Pick>();
        // A linked map keeps heights in the order they first appear; the final sort sets the order
        // of the picks anyway.
        LinkedHashMap<Integer, ArrayList<VideoFormat>> byHeight = new LinkedHashMap<Integer, ArrayList<VideoFormat>>();
        for (VideoFormat format : videos) {
            ArrayList<VideoFormat> group = byHeight.get(format.shortSide());
            if (group == null) {
                group = new ArrayList<VideoFormat>();
                byHeight.put(format.shortSide(), group);
            }
            group.add(format);
        }
        for (ArrayList<VideoFormat> group : byHeight.values()) {
            // H.264 is preferred, since every device can mux and play it.
            ArrayList<VideoFormat> h264 = new ArrayList<VideoFormat>();
            for (VideoFormat format : group) {
                if (format.isH264()) {
                    h264.add(format);
                }
            }
            // At a height that has both avc1 and vp9 formats, only the avc1 ones reach
            // pickBestFormat.
            VideoFormat video = VaultUtils.INSTANCE.pickBestFormat(h264.isEmpty() ? group : h264);
            // A video that already has audio needs no track; otherwise bestAudio supplies one, or
            // null when audios is empty.
            VideoFormat audio = video.hasAudio() ? null : bestAudio(audios, video.ext);
            String label = video.shortSide() > 0 ? (String) new ValueMapper(7).invoke(video) : video.ext;
            // The container is the video's ext when there is no audio, when the exts are equal, or
            // for mp4 with m4a; any other mix, such as mp4 with webm audio, becomes webm.
            String container = audio == null || video.ext.equals(audio.ext) || video.ext.equals("mp4") && audio.ext.equals("m4a") ? video.ext : "webm";
            // The id is the video id alone or "video+audio", for example "v1+a1".
            picks.add(VaultUtils.INSTANCE.mergeStreamInfo(audio == null ? video.id : video.id + "+" + audio.id, label, video, audio, container, duration));
        }
        // Runs only when there is no video at all: the best audio is offered alone, labelled by
        // its truncated bitrate, so a tbr of 129.5 gives "129k".
        if (picks.isEmpty() && !audios.isEmpty()) {
            VideoFormat audio = audios.get(0);
            picks.add(VaultUtils.INSTANCE.mergeStreamInfo(audio.id, (long) audio.tbr + "k", null, audio, audio.ext, duration));
        }
        if (picks.isEmpty()) {
            throw new IllegalStateException("No downloadable format found");
        }
        // Taller first, and higher bandwidth first within one height, so picks.get(0) is the best
        // pick and its bytes become the result's size.
        Collections.sort(picks, (a, b) -> a.height != b.height ? Integer.compare(b.height, a.height) : Long.compare(b.bandwidth, a.bandwidth));
        // optString gives "" when the title is missing.
        ScanResult result = new ScanResult(key, json.optString("title"), duration, picks, picks.get(0).bytes);
        synchronized (resultCache) {
            resultCache.put(key, result);
        }
        return result;
    }

    /** The first audio (best first) of the video's family: m4a for mp4, webm for webm. */
    public static VideoFormat bestAudio(ArrayList<VideoFormat> audios, String videoExt) {
        // mp4 looks for m4a audio, and any other ext, such as webm, looks for its own ext.
        String wanted = videoExt.equals("mp4") ? "m4a" : videoExt;
        for (VideoFormat audio : audios) {
            if (audio.ext.equals(wanted)) {
                return audio;
            }
        }
        // With no match in the family it falls back to the overall best audio, or null when the
        // list is empty.
        return audios.isEmpty() ? null : audios.get(0);
    }

    public static VideoFormat toFormat(JSONObject f) {
        VaultUtils utils = VaultUtils.INSTANCE;
        // Every header value is read with optString, so each one arrives as a string.
        LinkedHashMap headers = new LinkedHashMap();
        JSONObject h = f.optJSONObject("http_headers");
        if (h != null) {
            Iterator<String> keys = h.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                headers.put(name, h.optString(name));
            }
        }
        // http_chunk_size is passed on, and 0 when the options or the key are absent.
        JSONObject options = f.optJSONObject("downloader_options");
        // filesize is used first; filesize_approx is used only when filesize is 0 or missing.
        long bytes = f.optLong("filesize", 0L);
        // HDR means any non-empty dynamic_range other than "SDR".
        String range = utils.optStringOrEmpty("dynamic_range", f);
        return new VideoFormat(utils.optStringOrEmpty("format_id", f), utils.optStringOrEmpty("url", f),
                utils.optStringOrEmpty("protocol", f), utils.optStringOrEmpty("ext", f),
                utils.optStringOrEmpty("vcodec", f), utils.optStringOrEmpty("acodec", f),
                f.optInt("width"), f.optInt("height"), f.optDouble("fps", 0.0d), f.optDouble("tbr", 0.0d),
                bytes > 0 ? bytes : f.optLong("filesize_approx", 0L), utils.optStringOrEmpty("format_note", f),
                range.length() > 0 && !range.equals("SDR"), f.optBoolean("has_drm"), headers,
                options != null ? options.optLong("http_chunk_size", 0L) : 0L);
    }

    /** The text shown for a failed extraction, chosen from yt-dlp's error message. */
    public static int getErrorMessageId(String message) {
        // The login check comes first, so a message such as "private video unavailable" maps to
        // the login text.
        String text = message.toLowerCase(Locale.ROOT);
        if (text.contains("sign in") || text.contains("log in") || text.contains("login") || text.contains("private")) {
            return R.string.extract_error_login;
        }
        if (text.contains("unavailable") || text.contains("not available") || text.contains("removed") || text.contains("unsupported url")) {
            return R.string.extract_error_unavailable;
        }
        // Any message matching neither group gets the generic text.
        return R.string.extract_error;
    }
}
