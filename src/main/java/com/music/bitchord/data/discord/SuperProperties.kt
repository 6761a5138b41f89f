package com.music.bitchord.data.discord

import android.os.Build
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Base64
import java.util.Locale

/**
 * How this client presents itself to Discord: as the Android client, with this device's model, OS
 * version and locale. The same properties go into the gateway IDENTIFY and, base64-encoded, into the
 * X-Super-Properties header of REST calls.
 */
object SuperProperties {
    private const val CLIENT_VERSION = "126.21 - Stable"
    private const val CLIENT_BUILD = 126021

    /**
     * Carries the same build number as client_build_number.
     */
    val userAgent = "Discord-Android/$CLIENT_BUILD;RNA"

    /**
     * Built once, on first access. Device, OS and locale are fixed then, so a later locale change
     * is not reflected.
     */
    val properties: JsonObject = buildJsonObject {
        put("os", "Android")
        put("browser", "Discord Android")
        put("device", Build.MODEL.orEmpty())
        put("system_locale", Locale.getDefault().toLanguageTag())
        put("client_version", CLIENT_VERSION)
        put("release_channel", "googleRelease")
        put("os_version", Build.VERSION.RELEASE.orEmpty())
        put("os_sdk_version", Build.VERSION.SDK_INT.toString())
        put("client_build_number", CLIENT_BUILD)
    }

    /**
     * The base64 of the JSON text of properties, as UTF-8 bytes.
     */
    val superPropertiesBase64: String = Base64.getEncoder().encodeToString(properties.toString().toByteArray())
}
