package com.music.bitchord.data.settings

/**
 * The quality downloads are saved in: [maxKbps] caps the lossy stream's bitrate; [keepsLossless]
 * qualities take a lossless copy from another source when one exists.
 */
enum class DownloadQuality(val label: String, val maxKbps: Int, val keepsLossless: Boolean) {
    /**
     * Names are stored in settings, so renaming a constant resets saved choices.
     */
    LOW("Low", 70, false),
    MEDIUM("Medium", 128, false),
    HIGH("High", 320, false),
    LOSSLESS("Lossless", 320, true),
}
