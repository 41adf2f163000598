package app.vault

/** One selectable quality of a found media item: a variant URL with its size and label. */
data class SiteOption(
    @JvmField val url: String,
    @JvmField val bandwidth: Long = 0L,
    @JvmField val width: Int = 0,
    @JvmField val height: Int = 0,
    @JvmField val extension: String = "mp4",
    @JvmField val sizeBytes: Long = 0L,
    @JvmField val label: String = "",
    @JvmField val audioUrl: String = "",
    @JvmField val codecs: String = "",
) {
    /** Java callers pass a mask; bit 128 gives audioUrl its default. */
    constructor(
        url: String, bandwidth: Long, width: Int, height: Int, extension: String,
        sizeBytes: Long, label: String, audioUrl: String?, mask: Int,
    ) : this(url, bandwidth, width, height, extension, sizeBytes, label,
        if (mask and 128 != 0 || audioUrl == null) "" else audioUrl)
}
