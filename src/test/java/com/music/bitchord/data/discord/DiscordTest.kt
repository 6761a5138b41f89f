/*
 * Checks the Discord flow against the test server. confirmDiscordToken validates a token and
 * stores the account's fields in AppSettings, and DiscordRPC sends presences that the server
 * records. Presences arrive asynchronously, so presencesAfter polls the recorded list, counting
 * from a size taken before the action.
 */
package com.music.bitchord.data.discord

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.TestServer
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.playback.closeRpcIfUp
import com.music.bitchord.playback.pushDiscordPresence
import com.music.bitchord.ui.screens.confirmDiscordToken
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscordTest {
    /**
     * JUnit creates a new instance for each test method, so the server is attached again before
     * every test.
     */
    private val standIn = TestServer.attach()
    private val account = standIn.catalogue.discord
    private val song = Song("stdSong0001", "Neon Harbor", "Nova Lights", null)

    /** The presences the stand-in recorded after the first [after], once there are [count] of them. */
    private fun presencesAfter(after: Int, count: Int): List<JsonObject> {
        val until = System.currentTimeMillis() + 5_000
        // Polls every 20 ms for up to 5 s. On timeout it returns whatever has arrived, so the
        // caller's own assertions report what is missing.
        while (standIn.discordState.presences.size < after + count && System.currentTimeMillis() < until) Thread.sleep(20)
        // Everything after the snapshot is returned, which can be more than count.
        return standIn.discordState.presences.drop(after)
    }

    @Test
    fun goodTokenSavesTheAccountBadOneIsRejected() = runBlocking {
        val error = mutableStateOf("")
        val checking = mutableStateOf(true)
        var dismissed = false
        // A malformed token sets error to the given message and clears checking. It does not call
        // dismiss and leaves the saved token empty.
        confirmDiscordToken(mutableStateOf("not.a.token"), { dismissed = true }, "rejected", error, checking)
        assertEquals("rejected", error.value)
        assertFalse(checking.value || dismissed)
        assertEquals("", AppSettings.discordToken.value)

        // The token is padded with spaces, and the saved value must equal the bare token, so
        // confirmation trims it.
        confirmDiscordToken(mutableStateOf(" ${account.token} "), { dismissed = true }, "rejected", error, checking)
        assertTrue(dismissed)
        assertEquals(account.token, AppSettings.discordToken.value)
        assertEquals(account.username, AppSettings.discordUsername.value)
        assertEquals(account.globalName, AppSettings.discordName.value)
        // The avatar URL must end with the user id and avatar hash, followed by .png.
        assertTrue(AppSettings.discordAvatar.value.endsWith("/${account.userId}/${account.avatar}.png"))
    }

    @Test
    fun playingSendsThePresencePausingClearsIt() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // pushDiscordPresence reads these settings. The {title} placeholder in the button text is
        // replaced by the song's title.
        AppSettings.setDiscordStatus("dnd")
        AppSettings.setDiscordButton1Text("Hear {title}")
        val rpc = DiscordRPC(context, account.token)
        val before = standIn.discordState.presences.size
        pushDiscordPresence(rpc, song, 30_000, 184_000, 1f)
        val shown = presencesAfter(before, 1).single()
        val activity = shown["activities"]!!.jsonArray.single().jsonObject
        assertEquals("dnd", shown["status"]!!.jsonPrimitive.content)
        assertEquals("Neon Harbor", activity["name"]!!.jsonPrimitive.content)
        assertEquals("Neon Harbor", activity["details"]!!.jsonPrimitive.content)
        assertEquals(2, activity["type"]!!.jsonPrimitive.content.toInt())
        assertEquals("Hear Neon Harbor", activity["buttons"]!!.jsonArray.single().jsonPrimitive.content)
        val times = activity["timestamps"]!!.jsonObject
        // The timestamps must span exactly 184_000 ms, the value passed as the fourth argument.
        assertEquals(184_000L, times["end"]!!.jsonPrimitive.content.toLong() - times["start"]!!.jsonPrimitive.content.toLong())

        // Stopping sends a second presence whose activities list is empty, which clears what the
        // first one showed.
        closeRpcIfUp(true, rpc)
        assertTrue(presencesAfter(before, 2)[1]["activities"]!!.jsonArray.isEmpty())
        rpc.closeRPC()

        // The gateway refuses another token, so nothing is shown for it.
        val refused = DiscordRPC(context, "not.a.token").updateSong(song, 0, 184_000, 1f, true, "online", "", false, "", false, "listening", "")
        // A refused token comes back as a failed Result rather than a thrown exception.
        assertTrue(refused.isFailure)
    }
}
