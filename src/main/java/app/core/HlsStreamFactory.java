/*
 * Turns a resolved playlist URL into an HLS Found that carries fixed request headers and the
 * primary playlist's variants. When the primary playlist reports no usable duration, the fallback
 * playlist's duration is used instead. It is used as a one-argument function; the URL string is
 * its argument.
 */
package app.core;

import app.refs.Intrinsics;
import app.vault.Found;
import app.vault.MediaKind;
import app.vault.PlaylistInfo;

import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class HlsStreamFactory implements Function1 {
    public final String id;
    public final Map headers;
    /**
     * Source of the variant list, and of the duration when that duration is positive.
     */
    public final PlaylistInfo primary;
    /**
     * Only its duration is read, and only when the primary duration is not positive.
     */
    public final PlaylistInfo fallback;
    public final String path;

    public HlsStreamFactory(String str, Map map, PlaylistInfo playlistInfo, PlaylistInfo playlistInfo2, String str2) {
        this.id = str;
        this.headers = map;
        this.primary = playlistInfo;
        this.fallback = playlistInfo2;
        this.path = str2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String it = (String) obj;
        Intrinsics.checkParam("it", it);
        MediaKind mediaKind = MediaKind.HLS;
        PlaylistInfo playlistInfo = this.primary;
        List list = playlistInfo.variants;
        double d = playlistInfo.duration;
        // Written as !(d > 0) so that zero, negative values and NaN all fall through. Example:
        // primary 0.0 and fallback 12.5 give 12.5. The fallback value is taken unchecked, even if
        // it is also not positive.
        if (!(d > 0.0d)) {
            d = this.fallback.duration;
        }
        // The master flag is passed as true for every result, and the path is carried through
        // unchanged.
        return new Found(this.id, mediaKind, it, this.headers, true, list, d, 0L, null, 0, 0, this.path, null, false, 30592);
    }
}
