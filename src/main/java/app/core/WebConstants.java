/*
 * Shared static constants for web handling: pairs of file extension and MIME type, a name pattern,
 * a set of asset names and a byte-array cache that is safe across threads.
 */
package app.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;

public abstract class WebConstants {
    public static final Map<String, String> MIME_TYPES;
    /**
     * Accepts a lowercase letter or digit followed by up to 40 lowercase letters, digits, dots or
     * hyphens, so 1 to 41 characters in all.
     */
    public static final Regex SAFE_NAME_PATTERN = new Regex("[a-z0-9][a-z0-9.-]{0,40}");
    public static final Set EMPTY_ASSETS = SetsKt.setOf(new String[]{"noop.txt", "noop.css", "empty"});
    /**
     * ConcurrentHashMap lets readers and writers on different threads share the cache without
     * extra locking.
     */
    public static final ConcurrentHashMap<String, byte[]> CACHE = new ConcurrentHashMap<>();

    static {
        Map mimeTypes;
        mimeTypes = MapsKt.mapOf(new Pair("js", "application/javascript"), new Pair("txt", "text/plain"), new Pair("html", "text/html"), new Pair("css", "text/css"), new Pair("json", "application/json"), new Pair("gif", "image/gif"), new Pair("png", "image/png"), new Pair("mp3", "audio/mpeg"), new Pair("mp4", "video/mp4"), new Pair("xml", "text/xml"));
        MIME_TYPES = mimeTypes;
    }
}
