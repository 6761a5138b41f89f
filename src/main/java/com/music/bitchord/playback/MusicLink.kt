package com.music.bitchord.playback

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * YouTube and YouTube Music links the app was opened with. [consume] turns a link into a [Target]
 * held in [pending] until the app plays or opens it and calls [handled].
 */
object MusicLink {
    sealed class Target {
        /** A song or video to play. */
        data class Play(val videoId: String) : Target()

        /** An album, playlist or artist page to open. */
        data class Open(val browseId: String) : Target()

        /** A link to these hosts that names nothing the app can show. */
        data class Unsupported(val uri: String) : Target()
    }

    private val HOSTS = setOf("music.youtube.com", "youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be")

    private val _pending = MutableStateFlow<Target?>(null)
    val pending: StateFlow<Target?> = _pending

    /** Takes the link out of a VIEW [intent], so a recreated activity does not act on it again. */
    fun consume(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        // The host is compared lowercased. A URI without a host fails the check, because null is
        // not in the set.
        if (uri.host?.lowercase() !in HOSTS) return
        // Clearing the data marks the intent as used. A recreated activity given the same intent
        // then stops at the null check above.
        intent.data = null
        _pending.value = targetOf(uri)
    }

    fun handled() {
        _pending.value = null
    }

    /** What [uri] names: youtu.be/ID and watch?v=ID play, playlist?list=ID, browse/ID and channel/ID open. */
    fun targetOf(uri: Uri): Target {
        val segments = uri.pathSegments
        return when {
            uri.host == "youtu.be" && segments.isNotEmpty() -> Target.Play(segments[0])
            // watch?v=abc plays abc, whatever the host among HOSTS.
            segments.firstOrNull() == "watch" && uri.getQueryParameter("v") != null -> Target.Play(uri.getQueryParameter("v")!!)
            segments.firstOrNull() == "playlist" && uri.getQueryParameter("list") != null ->
                Target.Open("VL" + uri.getQueryParameter("list"))
            segments.size >= 2 && (segments[0] == "browse" || segments[0] == "channel") -> Target.Open(segments[1])
            else -> Target.Unsupported(uri.toString())
        }
    }
}
