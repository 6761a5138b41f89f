package com.music.bitchord.playback

import android.content.Context
import android.content.Intent
import com.music.bitchord.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The "open the player" link: the playback notification opens the app with [EXTRA_OPEN_PLAYER], and
 * the app shows the full player while [pending] is true, then calls [handled].
 */
object PlayerDeepLink {
    /**
     * A boolean extra; only a true value counts as a request in [consume].
     */
    const val EXTRA_OPEN_PLAYER = "com.music.bitchord.OPEN_PLAYER"

    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending

    /** The intent that opens the app on the player. */
    fun intent(context: Context): Intent = Intent(context, MainActivity::class.java)
        .putExtra(EXTRA_OPEN_PLAYER, true)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

    /** Takes an open-player request out of [intent], so a recreated activity does not repeat it. */
    fun consume(intent: Intent?) {
        // A null intent, a missing extra or a false value leaves [pending] unchanged.
        if (intent?.getBooleanExtra(EXTRA_OPEN_PLAYER, false) != true) return
        // Removed before flagging, so the same intent seen again does not open the player a second
        // time.
        intent.removeExtra(EXTRA_OPEN_PLAYER)
        _pending.value = true
    }

    /**
     * Called once the player is shown, so the request is not acted on twice.
     */
    fun handled() {
        _pending.value = false
    }
}
