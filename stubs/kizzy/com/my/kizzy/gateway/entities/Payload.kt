// Stand-in for the Kizzy library's gateway entities (not served by any registry): the Discord gateway
// payload envelope, its op codes and the bodies this client sends and reads.
package com.my.kizzy.gateway.entities

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One gateway message: op code, data, sequence number (dispatches only) and event name. */
@Serializable
data class Payload(
    val op: OpCode,
    val d: JsonElement? = null,
    val s: Int? = null,
    val t: String? = null,
)

/** Gateway op codes, sent as their number. */
@Serializable(with = OpCode.Serializer::class)
enum class OpCode(val code: Int) {
    DISPATCH(0),
    HEARTBEAT(1),
    IDENTIFY(2),
    PRESENCE_UPDATE(3),
    RESUME(6),
    RECONNECT(7),
    INVALID_SESSION(9),
    HELLO(10),
    HEARTBEAT_ACK(11),
    ;

    internal object Serializer : KSerializer<OpCode> {
        override val descriptor = PrimitiveSerialDescriptor("OpCode", PrimitiveKind.INT)
        override fun serialize(encoder: Encoder, value: OpCode) = encoder.encodeInt(value.code)
        override fun deserialize(decoder: Decoder): OpCode {
            val code = decoder.decodeInt()
            return entries.firstOrNull { it.code == code } ?: throw IllegalArgumentException("Unknown op code $code")
        }
    }
}

/** The HELLO data: how often to heartbeat. */
@Serializable
data class Hello(@SerialName("heartbeat_interval") val heartbeatInterval: Long)

/** The IDENTIFY data of a user session. */
@Serializable
data class Identify(
    val token: String,
    val properties: JsonObject,
    val capabilities: Int = 16381,
    val compress: Boolean = false,
)

/** The RESUME data: continues [sessionId] from sequence [seq]. */
@Serializable
data class Resume(
    val token: String,
    @SerialName("session_id") val sessionId: String,
    val seq: Int?,
)

/** The READY dispatch: who signed in and the session to resume later. */
@Serializable
data class Ready(
    val user: User,
    @SerialName("session_id") val sessionId: String,
    @SerialName("resume_gateway_url") val resumeGatewayUrl: String? = null,
)

/** A Discord user, as READY and users/@me give it. */
@Serializable
data class User(
    val id: String,
    val username: String,
    @SerialName("global_name") val globalName: String? = null,
    val avatar: String? = null,
)
