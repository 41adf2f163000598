/*
 * Holds the outcome of one scan: a title, a duration, a size and a list of entries; the source
 * argument is not stored.
 */
package app.core;

import java.util.ArrayList;

public final class ScanResult {
    public final ArrayList entries;
    public final String title;
    public final double duration;
    public final long size;

    public ScanResult(String str, String str2, double d, ArrayList arrayList, long j) {
        c1.e_2.e("source", str);
        this.title = str2;
        this.duration = d;
        this.entries = arrayList;
        this.size = j;
    }
}
