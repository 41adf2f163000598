/*
 * States a download task moves through; every new task starts QUEUED.
 */
package app.core;

public enum DownloadState {
    QUEUED,
    RUNNING,
    MERGING,
    PAUSED,
    DONE,
    FAILED,
    CANCELLED
}
