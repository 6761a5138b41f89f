/*
 * Sets up the app's shared OkHttp client and the Ktor client built on it. The interceptor reads
 * the endpoint override setting on every request, so a change takes effect without building a new
 * client.
 */
package com.music.bitchord.data

import com.music.bitchord.data.settings.AppSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The app's one HTTP client. When AppSettings.endpointOverride names a base URL, every request
 * (websocket upgrades included) goes there with its path and query kept and the original host in
 * the X-Original-Host header.
 */
object Http {
    const val ORIGINAL_HOST = "X-Original-Host"

    /**
     * Lenient parsing, with unknown keys ignored, lets responses with extra fields still decode.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; isLenient = true }

    val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            // A blank setting turns the override off; a value that is not a valid URL makes
            // toHttpUrl throw for that request.
            val base = AppSettings.endpointOverride.value.takeIf { it.isNotBlank() }?.toHttpUrl()
            if (base == null) {
                chain.proceed(request)
            } else {
                val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                chain.proceed(
                    request.newBuilder().url(url).header(ORIGINAL_HOST, request.url.host).build(),
                )
            }
        }
        .build()

    val client: HttpClient = HttpClient(OkHttp) {
        // Ktor uses the same OkHttp instance, so its requests pass through the same interceptor
        // and timeouts.
        engine { preconfigured = okHttp }
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        // Non-2xx answers do not throw; callers must check the status themselves.
        expectSuccess = false
    }
}
