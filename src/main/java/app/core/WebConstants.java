package app.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class WebConstants {
    public static final Object MIME_TYPES;
    /**
     * The first character is a lowercase letter or digit, followed by up to 40 letters, digits,
     * dots or hyphens. That allows at most 41 characters, e.g. "a.b-c".
     */
    public static final c1.k_2 SAFE_NAME_PATTERN = new c1.k_2("[a-z0-9][a-z0-9.-]{0,40}");
    public static final Set ALLOWED_FILES = v1.l_2.L(new String[]{"noop.txt", "noop.css", "empty"});
    /**
     * Concurrent map, so it may be read and written from several threads.
     */
    public static final ConcurrentHashMap CACHE = new ConcurrentHashMap();

    static {
        Object mimeTypes;
        // Keyed by extension without the dot, e.g. "mp4" maps to "video/mp4".
        mimeTypes = S0.u_2.e0(new R0.b_2("js", "application/javascript"), new R0.b_2("txt", "text/plain"), new R0.b_2("html", "text/html"), new R0.b_2("css", "text/css"), new R0.b_2("json", "application/json"), new R0.b_2("gif", "image/gif"), new R0.b_2("png", "image/png"), new R0.b_2("mp3", "audio/mpeg"), new R0.b_2("mp4", "video/mp4"), new R0.b_2("xml", "text/xml"));
        MIME_TYPES = mimeTypes;
    }
}
