package net;

import okhttp3.HttpUrl;

/** okhttp's HttpUrl.Builder under the name the app uses; hands on to it. */
public final class UrlBuilder {
    private final HttpUrl.Builder builder = new HttpUrl.Builder();

    public UrlBuilder parse(ParsedUrl base, String input) {
        builder.parse$okhttp(base != null ? base.url : null, input);
        return this;
    }

    public ParsedUrl build() {
        return new ParsedUrl(builder.build());
    }
}
