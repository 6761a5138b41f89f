// Stand-in for the Kizzy library's rich-presence client (not served by any registry): sets and clears the
// presence of a user token over the gateway, and looks the token's user up over Discord's REST API.
package com.my.kizzy.rpc

import com.music.bitchord.data.Http
import com.my.kizzy.gateway.DiscordWebSocket
import com.my.kizzy.gateway.entities.Presence
import com.my.kizzy.gateway.entities.User
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The account a token belongs to; [avatar] is the avatar image URL, null when the user has none. */
data class UserInfo(val username: String, val name: String?, val avatar: String?)

/** Rich presence for [token], identifying on the gateway with the client [properties]. */
open class KizzyRPC(token: String, properties: JsonObject) {
    private val gateway = DiscordWebSocket(token, properties)

    /** Shows [presence], connecting first when needed. */
    suspend fun setPresence(presence: Presence) = gateway.sendActivity(presence)

    fun isRpcRunning(): Boolean = gateway.isWebSocketConnected()

    /** Reconnects (resuming the session) when the connection has dropped. */
    suspend fun reconnectIfDown() {
        if (!gateway.isWebSocketConnected()) gateway.connect()
    }

    /** Closes the gateway connection. */
    suspend fun closeRPC() = gateway.close()

    companion object {
        /** Looks up the user of [token]; fails with Discord's message when the token is rejected. */
        suspend fun getUserInfo(token: String, userAgent: String, superProperties: String): Result<UserInfo> = runCatching {
            val response = Http.client.get("https://discord.com/api/v10/users/@me") {
                header(HttpHeaders.Authorization, token)
                header(HttpHeaders.UserAgent, userAgent)
                header("X-Super-Properties", superProperties)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                val message = runCatching { Http.json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.content }.getOrNull()
                error(message ?: "Discord answered ${response.status}")
            }
            val user = Http.json.decodeFromString(User.serializer(), body)
            UserInfo(user.username, user.globalName, user.avatar?.let { "https://cdn.discordapp.com/avatars/${user.id}/$it.png" })
        }
    }
}
