package app.core;

/**
 * Empty-list marker. With no equals override it compares by identity, so use INSTANCE.
 */
public final class EmptyState2 extends DownloadListItem {
    public static final EmptyState2 INSTANCE = new EmptyState2();
}
