/*
 * One Function1 whose behavior is picked by mode. Modes 0, 5 and 6 format a Byte as two lowercase
 * hex digits. Mode 1 returns a Throwable's cause, 2 a Pick's label and 3 the WebView cookies for a
 * URL. Mode 4 splits text on whitespace, and any other mode turns a VideoFormat into a short
 * resolution label.
 */
package app.core;

import android.webkit.CookieManager;

import com.quameren.android.QuameRenApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

import kotlin.collections.CollectionsKt;
import app.refs.Intrinsics;
import kotlin.text.StringsKt;
import app.vault.Pick;
import app.vault.VideoFormat;

public final class ValueMapper implements Function1 {

    public final int mode;

    public ValueMapper(int mode) {
        this.mode = mode;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                Object[] formatArgs = new Object[1];
                Byte b = (Byte) obj;
                formatArgs[0] = b;
                b.byteValue();
                // Formatter treats a negative Byte as unsigned for %x, so 10 gives "0a" and -1
                // gives "ff". Modes 5 and 6 behave the same way.
                return String.format("%02x", Arrays.copyOf(formatArgs, 1));
            case 1:
                Throwable throwable = (Throwable) obj;
                Intrinsics.checkNotNullParameter("it", throwable);
                // Returns null when the throwable has no cause.
                return throwable.getCause();
            case 2:
                Pick pick = (Pick) obj;
                Intrinsics.checkNotNullParameter("it", pick);
                return pick.label;
            case 3:
                String url = (String) obj;
                Intrinsics.checkNotNullParameter("url", url);
                // Reads the app-wide WebView cookie store. The result may be null when no cookies
                // match the URL.
                return CookieManager.getInstance().getCookie(url);
            case 4:
                String text = (String) obj;
                Intrinsics.checkNotNullParameter("it", text);
                // Trimming first means the split never yields leading or trailing empty parts: "
                // a  b " gives [a, b]. Empty or all-whitespace text gives a list holding one empty
                // string.
                String trimmed = StringsKt.trim((CharSequence) text).toString();
                Pattern pattern = Pattern.compile("\\s+");
                Intrinsics.checkNotNullExpressionValue("compile(...)", pattern);
                Intrinsics.checkNotNullParameter("input", trimmed);
                Matcher matcher = pattern.matcher(trimmed);
                List parts;
                if (!matcher.find()) {
                    parts = CollectionsKt.listOf(trimmed.toString());
                } else {
                    ArrayList words = new ArrayList(10);
                    int start = 0;
                    do {
                        words.add(trimmed.subSequence(start, matcher.start()).toString());
                        start = matcher.end();
                    } while (matcher.find());
                    words.add(trimmed.subSequence(start, trimmed.length()).toString());
                    parts = words;
                }
                return parts;
            case 5:
                Object[] formatArgs2 = new Object[1];
                Byte b2 = (Byte) obj;
                formatArgs2[0] = b2;
                b2.byteValue();
                return String.format("%02x", Arrays.copyOf(formatArgs2, 1));
            case 6:
                Object[] formatArgs3 = new Object[1];
                Byte b3 = (Byte) obj;
                formatArgs3[0] = b3;
                b3.byteValue();
                return String.format("%02x", Arrays.copyOf(formatArgs3, 1));
            default:
                VideoFormat videoFormat = (VideoFormat) obj;
                Intrinsics.checkNotNullParameter("f", videoFormat);
                int shortSide = videoFormat.shortSide();
                double fps = videoFormat.fps;
                // The frame rate is added only above 30.5 and is truncated. For example, 1080 at
                // 60 fps gives "1080p60", at 59.94 gives "1080p59", and at 30 gives just "1080p".
                return shortSide + "p" + (fps > 30.5 ? String.valueOf((int) fps) : "");
        }
    }
}
