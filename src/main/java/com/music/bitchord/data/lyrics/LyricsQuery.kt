package com.music.bitchord.data.lyrics

import com.music.bitchord.data.Http
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** What every provider is asked with. */
internal data class LyricsQuery(val title: String, val artist: String, val album: String?, val durationMs: Long)

/** GETs [url] through the app's client; the JSON body, or null for a not-found or other failure status. */
internal suspend fun getJson(url: String, block: HttpRequestBuilder.() -> Unit = {}): JsonObject? {
    // Network errors are not caught here; they reach the caller.
    val response = Http.client.get(url, block)
    if (!response.status.isSuccess()) return null
    // A body that is valid JSON but not an object throws instead of returning null.
    return Http.json.parseToJsonElement(response.bodyAsText()).jsonObject
}

/** Lowercased letters and digits only, so titles compare across punctuation and case. */
internal fun String.matchKey() = lowercase().filter { it.isLetterOrDigit() }

/**
 * Null for a null receiver or a non-object, so lookup chains end in null without casts.
 */
internal operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)
