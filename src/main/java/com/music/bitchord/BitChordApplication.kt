package com.music.bitchord

import android.app.Application
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.download.Downloads

/** Loads the settings before any screen or the playback service reads them. */
class BitChordApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppSettings.init(this)
        Downloads.init(this)
    }
}
