package app.core;

import java.util.ArrayList;

public final class ScanResult {
    public final ArrayList entries;
    public final String name;
    public final double score;
    public final long size;

    /**
     * source is checked for null but never stored.
     */
    public ScanResult(String str, String str2, double d, ArrayList arrayList, long j) {
        c1.e_2.e("source", str);
        this.name = str2;
        this.score = d;
        this.entries = arrayList;
        this.size = j;
    }
}
