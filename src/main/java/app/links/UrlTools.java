package app.links;

import java.net.URI;

/** Small URL helpers of the browser. */
public final class UrlTools {
    private UrlTools() {
    }

    /**
     * The host of an http(s) URL without a leading "www.", the key under which a site is pinned;
     * null when the URL has no host or cannot be parsed.
     */
    public static String hostOf(String url) {
        try {
            String host = new URI(url).getHost();
            if (host == null || host.length() == 0) return null;
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception e) {
            return null;
        }
    }
}
