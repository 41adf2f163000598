/*
 * A function that turns a string into a Found result, reusing the label, media kind, preview
 * headers, stamp and tag captured at construction. Only the string argument varies between calls;
 * the other constructor arguments are fixed.
 */
package app.core;

import java.util.Map;

import app.vault.Found;
import app.vault.MediaKind;
import kotlin.jvm.functions.Function1;

public final class RequestFactory implements Function1 {
    public final String label;
    public final MediaKind source;
    public final Map previewHeaders;
    public final long stamp;
    public final String tag;

    public RequestFactory(String str, MediaKind mediaKind, Map map, long j, String str2) {
        this.label = str;
        this.source = mediaKind;
        this.previewHeaders = map;
        this.stamp = j;
        this.tag = str2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object it) {
        // The argument must be a String, or the cast throws ClassCastException.
        String it2 = (String) it;
        return new Found(this.label, this.source, it2, this.previewHeaders, false, null, 0.0d, this.stamp, this.tag, 0, 0, null, null, false, 32368);
    }
}
