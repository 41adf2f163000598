package app.core;

/**
 * Empty-list marker. With no equals override it compares by identity, so use INSTANCE.
 */
public final class VaultBannerItem extends DownloadListItem {
    public static final VaultBannerItem INSTANCE = new VaultBannerItem();
}
