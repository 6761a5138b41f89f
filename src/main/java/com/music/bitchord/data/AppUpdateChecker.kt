package com.music.bitchord.data

import android.content.Context
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File

/** Looks for a newer release of the app on its releases page and downloads its APK. */
object AppUpdateChecker {
    private const val LATEST_RELEASE = "https://api.github.com/repos/BitChord/BitChord/releases/latest"

    @Serializable
    data class Release(
        @SerialName("tag_name") val tag: String,
        val name: String? = null,
        val body: String? = null,
        @SerialName("html_url") val pageUrl: String,
        val assets: List<Asset> = emptyList(),
    ) {
        /** The version the tag names ("v1.2.3" gives "1.2.3"). */
        val version: String get() = tag.removePrefix("v")
    }

    @Serializable
    data class Asset(
        val name: String,
        val size: Long,
        @SerialName("browser_download_url") val downloadUrl: String,
    )

    private val _available = MutableStateFlow<Release?>(null)

    /** The newer release the last check found; null when none was found. */
    val available: StateFlow<Release?> = _available

    /** Asks for the latest release; the result holds it when it is newer than the installed version, else null. */
    suspend fun check(context: Context): Result<Release?> = runCatching {
        val response = Http.client.get(LATEST_RELEASE)
        val text = response.bodyAsText()
        // A failed status becomes a failed Result, and available keeps its last value, as only
        // onSuccess writes it.
        check(response.status.isSuccess()) { "Release lookup answered ${response.status}" }
        val release = Http.json.decodeFromString(Release.serializer(), text)
        // With no versionName, "0" makes any release with a positive version number count as
        // newer.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        // A release that isn't newer gives null, which clears any release found by an earlier
        // check.
        release.takeIf { isNewer(it.version, installed) }
    }.onSuccess { _available.value = it }

    /** Downloads the APK of the newer release (checking first when no check found one) into the cache. */
    suspend fun downloadApk(context: Context): Result<File> = runCatching {
        // A release found earlier is used as is; a failed check fails the download.
        val release = _available.value ?: check(context).getOrThrow() ?: error("No newer version is available")
        // The first asset whose name ends in ".apk" is used.
        val asset = release.assets.firstOrNull { it.name.endsWith(".apk") } ?: error("Release ${release.tag} has no APK")
        // Named after the asset in the cache, so a repeated download overwrites the file.
        val file = File(context.cacheDir, asset.name)
        Http.client.prepareGet(asset.downloadUrl).execute { response ->
            check(response.status.isSuccess()) { "Download answered ${response.status}" }
            // The status is checked before the file is opened, so a refused download creates no
            // file.
            file.outputStream().use { response.bodyAsChannel().copyTo(it) }
        }
        file
    }

    /** Compares dotted versions number by number ("1.10" is newer than "1.9"). */
    private fun isNewer(candidate: String, installed: String): Boolean {
        // Non-numeric parts count as 0: "1.2.3-beta" gives [1, 2, 3, 0].
        val a = candidate.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val b = installed.split('.', '-').map { it.toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "1.2" equals "1.2.0" and is not newer; "1.10" against "1.9"
        // gives 10 - 9 = 1, newer.
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
