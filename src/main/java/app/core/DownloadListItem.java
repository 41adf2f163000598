package app.core;

/**
 * A row of the downloads list: a header, a job, a saved file or the vault banner.
 */
public abstract class DownloadListItem {
}
