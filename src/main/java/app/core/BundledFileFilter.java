/*
 * Filters files by name against a reference file. Mode 0 accepts names starting with "bundled-",
 * except the reference file itself. Any other mode accepts names starting with the reference name
 * plus ".s".
 */
package app.core;

import app.text.StringUtils2;

import java.io.File;
import java.io.FileFilter;

public final class BundledFileFilter implements FileFilter {
   public final int mode;
   public final File referenceFile;

   public BundledFileFilter(File referenceFile, int mode) {
      this.mode = mode;
      this.referenceFile = referenceFile;
   }

   @Override
   public final boolean accept(File file) {
      final int mode = this.mode;
      final File referenceFile = this.referenceFile;
      switch (mode) {
         case 0: {
            final String name = file.getName();
            return StringUtils2.startsWith(name, "bundled-", false) && !file.equals(referenceFile);
         }
         default: {
            final String name2 = file.getName();
            final StringBuilder sb = new StringBuilder();
            sb.append(referenceFile.getName());
            sb.append(".s");
            // Example: with reference "a.db", "a.db.s1" is accepted but "a.db" is not.
            return StringUtils2.startsWith(name2, sb.toString(), false);
         }
      }
   }
}
