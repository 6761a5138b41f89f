package com.music.bitchord.download

/** Where one download stands. */
sealed interface DownloadState {
    /** Waiting for a free download slot. */
    data object Queued : DownloadState

    /** Transferring; [fraction] of the bytes are in. */
    data class Running(val fraction: Float) : DownloadState

    /** Saved (kept only in the session list; the live map drops finished downloads). */
    data object Done : DownloadState

    /** Stopped with [message]; it can be retried or dismissed. */
    data class Failed(val message: String) : DownloadState
}
