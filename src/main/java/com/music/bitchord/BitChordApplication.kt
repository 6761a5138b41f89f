package com.music.bitchord

import android.app.Application
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.download.Downloads
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.ui.AuthStore

/** Loads the settings before any screen or the playback service reads them. */
class BitChordApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Settings load first, before the lines below and any screen or service can read them.
        AppSettings.init(this)
        Downloads.init(this)
        // The playback service may start without the UI (e.g. a media browser), signed in all the same.
        AuthStore(this).selected?.let { session ->
            Innertube.cookie = session.cookie
            // Null when the selected profile id matches none of the session's profiles.
            Innertube.pageId = session.profiles.firstOrNull { it.profileId == session.selectedProfileId }?.pageId
        }
    }
}
