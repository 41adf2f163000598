package app.core;

/** Matches the per-job files ({@code job-*}) in the cache dir. */
public final class JobFileFilter implements java.io.FileFilter {
    @Override public boolean accept(java.io.File f) {
        // Prefix only, so "job-1" and "job-a.tmp" both match.
        return f.getName().startsWith("job-");
    }
}
