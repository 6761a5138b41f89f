// Stand-in for the NewPipe Extractor library (not served by any registry): the YouTube stream
// extractor. fetchPage asks the InnerTube player endpoint of music.youtube.com (as the Android music
// client, without the web session's cookie) through the downloader given to NewPipe.init, and maps
// streamingData.adaptiveFormats into audio streams.
package org.schabi.newpipe.extractor.stream

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.schabi.newpipe.extractor.ExtractionException
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe

/** How a stream's bytes are delivered: one progressive file, or DASH segments (OTF formats). */
enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH }

/** One audio stream: its URL ([content]), container, delivery and average bitrate in kbps. */
class AudioStream(
    val content: String,
    val format: MediaFormat?,
    val deliveryMethod: DeliveryMethod,
    val averageBitrate: Int,
)

/** Extracts the streams of one video; [audioStreams] is filled by [fetchPage]. */
class StreamExtractor internal constructor(private val videoId: String) {
    var audioStreams: List<AudioStream> = emptyList()
        private set

    /** Blocking: fetches the player response; throws [ExtractionException] when it cannot be had or played. */
    fun fetchPage() {
        val body = buildJsonObject {
            putJsonObject("context") {
                putJsonObject("client") {
                    put("clientName", "ANDROID_MUSIC")
                    put("clientVersion", CLIENT_VERSION)
                    put("androidSdkVersion", 30)
                    put("hl", "en")
                    put("gl", "US")
                }
            }
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        val response = NewPipe.getDownloader().post(
            "https://music.youtube.com/youtubei/v1/player?prettyPrint=false",
            mapOf("Content-Type" to "application/json", "X-YouTube-Client-Name" to "21", "X-YouTube-Client-Version" to CLIENT_VERSION),
            body.toString(),
        )
        if (response.responseCode !in 200..299) throw ExtractionException("Player request failed: HTTP ${response.responseCode}")
        val player = Json.parseToJsonElement(response.responseBody).jsonObject
        val playability = player["playabilityStatus"]?.jsonObject
        val status = playability?.get("status")?.jsonPrimitive?.contentOrNull
        if (status != "OK") {
            throw ExtractionException("Not playable ($status): ${playability?.get("reason")?.jsonPrimitive?.contentOrNull.orEmpty()}")
        }
        val formats = player["streamingData"]?.jsonObject?.get("adaptiveFormats")?.jsonArray.orEmpty()
        audioStreams = formats.map { it.jsonObject }.mapNotNull(::audioOf)
    }

    /** An audio format with a plain URL as an [AudioStream]; video and ciphered formats give null. */
    private fun audioOf(format: JsonObject): AudioStream? {
        val mime = format.string("mimeType") ?: return null
        if (!mime.startsWith("audio/")) return null
        // Formats with no plain url (signatureCipher) are dropped here; NewPipe's extractor
        // deciphers them into streams.
        val url = format.string("url") ?: return null
        val bits = format["averageBitrate"]?.jsonPrimitive?.intOrNull ?: format["bitrate"]?.jsonPrimitive?.intOrNull ?: 0
        val delivery = if (format.string("type") == "FORMAT_STREAM_TYPE_OTF") DeliveryMethod.DASH else DeliveryMethod.PROGRESSIVE_HTTP
        return AudioStream(
            content = url,
            format = MediaFormat.fromPlayerMime(mime),
            deliveryMethod = delivery,
            averageBitrate = bits / 1000,
        )
    }

    private fun JsonObject.string(key: String) = get(key)?.jsonPrimitive?.contentOrNull

    private companion object {
        const val CLIENT_VERSION = "7.27.52"
    }
}
