/*
 * Selects files in one of two modes chosen by kind. Kinds 0 and 1 both treat arg as a DownloadTask
 * and accept entries whose names start with its outputName. Any other kind treats arg as a Set of
 * names and accepts only directories that neither start with "bundled-" nor appear in that set.
 */
package app.core;

import app.refs.NullChecks;
import app.text.StringUtils2;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

public final class FileNameFilter implements FileFilter {
    public final int kind;

    public final Object arg;

    public FileNameFilter(int i, Object obj) {
        this.kind = i;
        this.arg = obj;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        Object obj = this.arg;
        switch (this.kind) {
            case 0:
                String name = file.getName();
                NullChecks.checkResult("getName(...)", name);
                return StringUtils2.startsWith(name, ((DownloadTask) obj).outputName, false);
            case 1:
                String name2 = file.getName();
                NullChecks.checkResult("getName(...)", name2);
                return StringUtils2.startsWith(name2, ((DownloadTask) obj).outputName, false);
            default:
                if (file.isDirectory()) {
                    String name3 = file.getName();
                    NullChecks.checkResult("getName(...)", name3);
                    if (!StringUtils2.startsWith(name3, "bundled-", false)) {
                        String name4 = file.getName();
                        // A directory whose name is in the set is rejected, so the set lists
                        // directories to leave out of the result.
                        if (!((Set) obj).contains(name4)) {
                            return true;
                        }
                    }
                }
                return false;
        }
    }
}
