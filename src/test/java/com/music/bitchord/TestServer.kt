package com.music.bitchord

import com.music.bitchord.data.settings.AppSettings
import standin.StandIn

/** One stand-in server per test JVM; [attach] points the app's HTTP client at it. */
object TestServer {
    val standIn: StandIn by lazy { StandIn().start() }

    fun attach(): StandIn {
        AppSettings.setEndpointOverride(standIn.baseUrl)
        return standIn
    }
}
