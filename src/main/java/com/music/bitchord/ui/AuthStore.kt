package com.music.bitchord.ui

import android.content.Context
import com.music.bitchord.data.Http
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * The signed-in Google accounts (each with its session cookie and the channels it can act as) and
 * which one is in use, kept in the app's private SharedPreferences.
 */
class AuthStore(context: Context) {
    /** One signed-in Google account; [selectedProfileId] names the profile chosen for it, if any. */
    @Serializable
    data class Session(
        val accountId: String,
        val name: String,
        val email: String?,
        val cookie: String,
        val profiles: List<Profile> = emptyList(),
        val selectedProfileId: String? = null,
    )

    /** One channel of an account: the personal one ([pageId] null) or a brand account. */
    @Serializable
    data class Profile(
        val profileId: String,
        val name: String,
        val email: String?,
        val avatarUrl: String?,
        val pageId: String?,
    )

    /**
     * MODE_PRIVATE: the file is readable only by this app.
     */
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * Read once at construction; a missing key gives an empty list. Changed only through the
     * methods below, each of which saves.
     */
    var sessions: List<Session> = prefs.getString(KEY_SESSIONS, null)
        ?.let { Http.json.decodeFromString(ListSerializer(Session.serializer()), it) }
        .orEmpty()
        private set

    /**
     * May name an account no longer in [sessions]; [selected] is then null.
     */
    var selectedAccountId: String? = prefs.getString(KEY_SELECTED, null)
        private set

    /** The session in use, or null when signed out. */
    val selected: Session? get() = sessions.firstOrNull { it.accountId == selectedAccountId }

    /** Stores [session] in place of the one with the same account id (or adds it), selecting it when [select]. */
    fun upsertSession(session: Session, select: Boolean) {
        val index = sessions.indexOfFirst { it.accountId == session.accountId }
        // A replaced session keeps its place in the list.
        sessions = if (index < 0) sessions + session else sessions.toMutableList().apply { set(index, session) }
        if (select) selectedAccountId = session.accountId
        save()
    }

    /** Forgets [accountId]; when it was in use, the first remaining session takes its place. */
    fun removeSession(accountId: String) {
        sessions = sessions.filterNot { it.accountId == accountId }
        if (selectedAccountId == accountId) selectedAccountId = sessions.firstOrNull()?.accountId
        save()
    }

    /**
     * Not checked against [sessions]; an unknown id makes [selected] null.
     */
    fun select(accountId: String) {
        selectedAccountId = accountId
        save()
    }

    /**
     * Both keys go in one edit. A null selection removes the key; apply() writes in the
     * background.
     */
    private fun save() {
        prefs.edit()
            .putString(KEY_SESSIONS, Http.json.encodeToString(ListSerializer(Session.serializer()), sessions))
            .putString(KEY_SELECTED, selectedAccountId)
            .apply()
    }

    companion object {
        private const val KEY_SESSIONS = "sessions"
        private const val KEY_SELECTED = "selected"

        /**
         * Signs in to Google as [email] and returns the cookie header (name=value pairs) that the
         * account's YouTube Music requests carry. Fails with the sign-in page's message when Google
         * refuses.
         */
        suspend fun signInCookie(email: String): String {
            val response = Http.client.submitForm(
                url = "https://accounts.google.com/ServiceLoginAuth",
                formParameters = parameters {
                    append("Email", email)
                    append("continue", "https://music.youtube.com/")
                },
            )
            // Only the name=value part of each Set-Cookie; attributes after the first ';' are
            // dropped.
            val cookies = response.headers.getAll(HttpHeaders.SetCookie).orEmpty().map { it.substringBefore(';') }
            // A refusal or a response without cookies fails with the page's body as message.
            if (!response.status.isSuccess() || cookies.isEmpty()) error(response.bodyAsText())
            return cookies.joinToString("; ")
        }
    }
}
