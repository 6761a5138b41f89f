package com.music.bitchord

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.playback.PlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.StandIn
import java.io.File
import java.nio.ByteBuffer

/** One stand-in server per test JVM; [attach] points the app's HTTP client at it and gives Last.fm its key. */
object TestServer {
    /**
     * Started on first access and shared by every test in the JVM; nothing here stops it.
     */
    val standIn: StandIn by lazy { StandIn().start() }

    /**
     * Sets the same settings on every call, so each test calls it during setup instead of relying
     * on an earlier test.
     */
    fun attach(): StandIn {
        AppSettings.setEndpointOverride(standIn.baseUrl)
        AppSettings.setLastfmApiKey(standIn.catalogue.lastfm.apiKey)
        AppSettings.setLastfmSecret(standIn.catalogue.lastfm.secret)
        return standIn
    }
}

/** The stand-in attached and PlaybackService bindable (as the activity's controller binds it) for one test. */
class PlaybackServiceRule : ExternalResource() {
    lateinit var service: ServiceController<PlaybackService>

    override fun before() {
        // Attached before the service is created, so the service reads the server's endpoint from
        // its first request.
        TestServer.attach()
        // The native graphics runtime fills its JNI class table on first use, keeping the caller's JNIEnv
        // in a global: two image decoders doing it at once abort the JVM ("JniConstants: Class not found").
        // A first use here, on the test thread, fills it before any worker can.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val app = ApplicationProvider.getApplicationContext<Application>()
        // create() runs onCreate; the same controller is destroyed in after().
        service = Robolectric.buildService(PlaybackService::class.java).create()
        // A bindService call for this component now receives the binder the service returns for
        // the media session interface.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    override fun after() {
        // A fresh service is created per test, so no player or session state carries over.
        service.destroy()
    }
}

/** Saves what [activity]'s window shows, drawn by the hardware renderer as on a device, to target/screenshots/[name].png. */
fun saveScreenshot(activity: Activity, name: String): Bitmap {
    val root = activity.window.decorView
    // Uses the decor view's current size, so the window must be laid out first; createBitmap
    // throws on a zero width or height.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    // -1 is not a PixelCopy result, so it shows that the callback never ran.
    var result = -1
    PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    // The callback is posted to the main looper; idling it sets result before the check.
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    // The path is relative to the working directory; a file with the same name is overwritten.
    File("target/screenshots/$name.png").apply { parentFile.mkdirs() }.outputStream()
        .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
}
