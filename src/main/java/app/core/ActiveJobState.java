/*
 * Wraps one DownloadTask as a download-list entry, so that a running job can sit in the same list
 * as the other DownloadListItem kinds. Two wrappers are compared through their jobs, and the hash
 * is the job's own hash.
 */
package app.core;

public final class ActiveJobState extends DownloadListItem {
    public final DownloadTask job;

    public ActiveJobState(DownloadTask job) {
        c1.e_2.e("job", job);
        this.job = job;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ActiveJobState)) {
            return false;
        }
        ActiveJobState activeJobState = (ActiveJobState) other;
        return c1.e_2.a(this.job, activeJobState.job);
    }

    @Override
    public final int hashCode() {
        return this.job.hashCode();
    }

    @Override
    public final String toString() {
        return "Active(job=" + this.job + ")";
    }
}
