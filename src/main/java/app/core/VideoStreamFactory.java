/*
 * Turns a resolved URL into a VIDEO-kind Found for one site format option. The option's URL is the
 * id and the string argument the location. It also copies the option's byte size and height, the
 * track list, the display name and the embedded flag. The MIME type is fixed as video/mp4, the
 * duration is 0 and there are no headers.
 */
package app.core;

import app.refs.Intrinsics;
import app.vault.Found;
import app.vault.MediaKind;
import app.vault.SiteOption;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public final class VideoStreamFactory implements Function1 {
    public final SiteOption info;
    public final ArrayList tracks;
    public final String name;
    public final boolean embedded;

    public VideoStreamFactory(SiteOption siteOption, ArrayList arrayList, String str, boolean z) {
        this.info = siteOption;
        this.tracks = arrayList;
        this.name = str;
        this.embedded = z;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String it = (String) obj;
        Intrinsics.checkParam("it", it);
        SiteOption siteOption = this.info;
        String str = siteOption.url;
        // The option URL and the invoke argument go in separate positions, so the id stays stable
        // while the fetched location can differ.
        return new Found(str, MediaKind.VIDEO, it, null, false, this.tracks, 0.0d, siteOption.sizeBytes, "video/mp4", 0, siteOption.height, null, this.name, this.embedded, 19032);
    }
}
