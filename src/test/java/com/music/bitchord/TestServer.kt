package com.music.bitchord

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.playback.PlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.StandIn

/** One stand-in server per test JVM; [attach] points the app's HTTP client at it. */
object TestServer {
    val standIn: StandIn by lazy { StandIn().start() }

    fun attach(): StandIn {
        AppSettings.setEndpointOverride(standIn.baseUrl)
        return standIn
    }
}

/** The stand-in attached and PlaybackService bindable (as the activity's controller binds it) for one test. */
class PlaybackServiceRule : ExternalResource() {
    lateinit var service: ServiceController<PlaybackService>

    override fun before() {
        TestServer.attach()
        val app = ApplicationProvider.getApplicationContext<Application>()
        service = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    override fun after() {
        service.destroy()
    }
}
