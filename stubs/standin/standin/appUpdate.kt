// Stand-in for the app's releases (api.github.com releases/latest and the github.com asset download):
// the latest release is the catalogue's, with one APK asset whose bytes (a stored zip of the catalogue's
// size, content derived from the tag) are made here.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** The release's APK: a zip holding one stored entry of the catalogue's size, its bytes seeded by the tag. */
private fun apkOf(release: Catalogue.Release): ByteArray {
    val content = Random(release.tag.hashCode()).nextBytes(release.apkSize)
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("classes.dex").apply {
            method = ZipEntry.STORED
            size = content.size.toLong()
            crc = CRC32().apply { update(content) }.value
        })
        zip.write(content)
        zip.closeEntry()
    }
    return out.toByteArray()
}

private fun apkName(release: Catalogue.Release) = "BitChord-${release.tag.removePrefix("v")}.apk"

fun Route.appUpdate(standIn: StandIn) {
    forHost("api.github.com") {
        get("/repos/{owner}/{repo}/releases/latest") {
            val release = standIn.catalogue.release
            // Any owner/repo gets the catalogue's release, where GitHub would answer 404 for a
            // repo that does not exist.
            val repo = "${call.parameters["owner"]}/${call.parameters["repo"]}"
            call.respondText(buildJsonObject {
                put("tag_name", release.tag)
                put("name", release.name)
                put("body", release.notes)
                put("html_url", "https://github.com/$repo/releases/tag/${release.tag}")
                put("draft", false)
                put("prerelease", false)
                putJsonArray("assets") {
                    addJsonObject {
                        put("name", apkName(release))
                        put("content_type", "application/vnd.android.package-archive")
                        put("size", apkOf(release).size)
                        put("browser_download_url", "https://github.com/$repo/releases/download/${release.tag}/${apkName(release)}")
                    }
                }
            }.toString(), ContentType.Application.Json)
        }
    }
    forHost("github.com") {
        get("/{owner}/{repo}/releases/download/{tag}/{file}") {
            val release = standIn.catalogue.release
            if (call.parameters["tag"] != release.tag || call.parameters["file"] != apkName(release)) {
                return@get call.respondText("Not Found", status = HttpStatusCode.NotFound)
            }
            // Served here directly; github.com answers this path with a redirect to its asset
            // storage.
            call.respondBytes(apkOf(release), ContentType("application", "vnd.android.package-archive"))
        }
    }
}
