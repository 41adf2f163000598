/*
 * Orders found media, formats and site options through chains of comparators: each link defers to
 * its owner and only looks at its own field when the owner reports a tie. Kind 0 stands alone and
 * ranks Found items by where their url sits in a VideoSheetDialog's pickedUrls.
 */
package app.core;


import app.compare.RegexFinder;
import app.refs.IdValidator;
import app.text.StringUtils;
import app.vault.Found;
import app.vault.SiteOption;
import app.vault.MediaPatterns;
import app.vault.VideoFormat;


import java.util.Comparator;

/**
 * Kind selects the rule; kinds 1, 2, 5 and 7 chain to an app.vault.KeyComparator, 3, 4, 6, 8 and
 * 9 to another SortComparator, and each only breaks its owner's ties.
 */
public final class SortComparator implements Comparator {

    /**
     * Selects the case in compare; 9 and every value not listed fall to the bytes rule.
     */
    public final int kind;

    /**
     * A VideoSheetDialog for kind 0, otherwise the comparator asked first; its class must match
     * the kind, or the cast throws ClassCastException.
     */
    public final Object owner;

    public SortComparator(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0: {
                Found oa = (Found) a;
                VideoSheetDialog vd = (VideoSheetDialog) owner;
                // List.indexOf gives -1 for a url that was never picked, so every unpicked item
                // ranks as -1 against the picked items' positions 0, 1, 2 and so on.
                int j = vd.pickedUrls.indexOf(oa.url);
                Found ob = (Found) b;
                return RegexFinder.compare(j, vd.pickedUrls.indexOf(ob.url));
            }
            case 1: {
                int k = ((app.vault.KeyComparator) owner).compare(a, b);
                if (k == 0) {
                    SiteOption sa = (SiteOption) a;
                    SiteOption sb = (SiteOption) b;
                    // Arguments go in as (b, a), the reverse of case 0, so bandwidth is ordered
                    // opposite to RegexFinder.compare's order for its two values; the same
                    // reversal is used for fps, tbr, duration, master and bytes below.
                    k = RegexFinder.compare(Long.valueOf(sb.bandwidth), Long.valueOf(sa.bandwidth));
                }
                return k;
            }
            case 2: {
                int k1 = ((app.vault.KeyComparator) owner).compare(a, b);
                if (k1 == 0) {
                    VideoFormat fa = (VideoFormat) a;
                    VideoFormat fb = (VideoFormat) b;
                    boolean flag = StringUtils.contains(fa.note, "low", true);
                    boolean flag1 = StringUtils.contains(fb.note, "low", true);

                    // A note containing "low" maps to 1 and any other note to 0, passed as (a, b);
                    // for example, notes "low" and "high" compare as 1 against 0.
                    k1 = RegexFinder.compare(Integer.valueOf(flag ? 1 : 0), Integer.valueOf(flag1 ? 1 : 0));
                }
                return k1;
            }
            case 3: {
                int k = ((SortComparator) owner).compare(a, b);
                if (k == 0) {
                    VideoFormat fa = (VideoFormat) a;
                    VideoFormat fb = (VideoFormat) b;
                    k = RegexFinder.compare(Double.valueOf(fb.fps), Double.valueOf(fa.fps));
                }
                return k;
            }
            case 4: {
                int k = ((SortComparator) owner).compare(a, b);
                if (k == 0) {
                    VideoFormat fa = (VideoFormat) a;
                    VideoFormat fb = (VideoFormat) b;
                    k = RegexFinder.compare(Double.valueOf(fb.tbr), Double.valueOf(fa.tbr));
                }
                return k;
            }
            case 5: {
                int k = ((app.vault.KeyComparator) owner).compare(a, b);
                if (k == 0) {
                    Found oa = (Found) a;
                    IdValidator validator = MediaPatterns.VIDEO_EXT_PATTERN;
                    // Urls that pass MediaPatterns.VIDEO_EXT_PATTERN map to 0 and the rest to 1,
                    // in (a, b) order, so matching urls take the lower key.
                    k = RegexFinder.compare(
                            validator.isValid(oa.url) ? 0 : 1,
                            validator.isValid(((Found) b).url) ? 0 : 1);
                }
                return k;
            }
            case 6: {
                int k = ((SortComparator) owner).compare(a, b);
                if (k == 0) {
                    Found oa = (Found) a;
                    Found ob = (Found) b;
                    // Url lengths are passed in (a, b) order, unlike the reversed keys around it.
                    k = RegexFinder.compare(Integer.valueOf(oa.url.length()), Integer.valueOf(ob.url.length()));
                }
                return k;
            }
            case 7: {
                int k = ((app.vault.KeyComparator) owner).compare(a, b);
                if (k == 0) {
                    Found oa = (Found) a;
                    Found ob = (Found) b;
                    k = RegexFinder.compare(ob.duration, oa.duration);
                }
                return k;
            }
            case 8: {
                int k = ((SortComparator) owner).compare(a, b);
                if (k == 0) {
                    Found oa = (Found) a;
                    Found ob = (Found) b;
                    k = RegexFinder.compare(Boolean.valueOf(ob.master), Boolean.valueOf(oa.master));
                }
                return k;
            }
            default: {
                int k = ((SortComparator) owner).compare(a, b);
                if (k == 0) {
                    Found oa = (Found) a;
                    Found ob = (Found) b;
                    k = RegexFinder.compare(Long.valueOf(ob.bytes), Long.valueOf(oa.bytes));
                }
                return k;
            }
        }
    }
}
