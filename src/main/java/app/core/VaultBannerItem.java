/*
 * Marker row type for the downloads list, with one shared instance and no state.
 */
package app.core;

/**
 * The vault banner row of the downloads list. With no equals override it compares by identity, so
 * use INSTANCE.
 */
public final class VaultBannerItem extends DownloadListItem {
    public static final VaultBannerItem INSTANCE = new VaultBannerItem();
}
