package com.music.bitchord.data

import android.util.Log

/** App-wide diagnostics that belong to no single track; written to the system log. */
object DebugLog {
    /**
     * Unlike TrackLog, nothing is kept in memory.
     */
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
    }
}
