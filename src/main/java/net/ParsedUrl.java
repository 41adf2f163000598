package net;

import okhttp3.HttpUrl;

/** okhttp's HttpUrl under the name the app uses, with the host as a field. */
public final class ParsedUrl {
    public final HttpUrl url;
    public final String host;

    public ParsedUrl(HttpUrl url) {
        this.url = url;
        this.host = url.host();
    }
}
