// Stand-in for the media hosts: the audio URLs the InnerTube player and the other source hand out
// (<baseUrl>/media/audio/<videoId>/<format>, format an itag or the other source's "flac" / "aac<kbps>")
// with Range support, and artwork (<baseUrl>/media/artwork/<RRGGBB>[=w<size>...], the catalogue colour
// of the album, artist or mood) and an HLS playlist of the audio (<baseUrl>/media/hls/<videoId>). The URLs point straight at this server, so these routes answer
// whatever host header a request carries. Audio is three seconds of a 16-bit PCM WAV sine whose pitch
// depends on the video id; the Content-Type is the one the format stands for. Artwork is a solid PNG.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

private const val SAMPLE_RATE = 16_000
private const val SECONDS = 3

/** Three seconds of a sine between 220 and 660 Hz chosen by [videoId], as a mono 16-bit WAV file. */
private fun wavOf(videoId: String): ByteArray {
    val frequency = 220 + abs(videoId.hashCode() % 440)
    val samples = SAMPLE_RATE * SECONDS
    val data = samples * 2
    val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
    out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
        .putShort(2).putShort(16)
    out.put("data".toByteArray()).putInt(data)
    for (i in 0 until samples) out.putShort((sin(2 * PI * frequency * i / SAMPLE_RATE) * 12_000).toInt().toShort())
    return out.array()
}

private fun crc8(data: ByteArray, from: Int, to: Int): Int {
    var crc = 0
    for (i in from until to) {
        crc = crc xor (data[i].toInt() and 0xFF)
        repeat(8) { crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF }
    }
    return crc
}

private fun crc16(data: ByteArray, from: Int, to: Int): Int {
    var crc = 0
    for (i in from until to) {
        crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
        repeat(8) { crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x8005) and 0xFFFF else (crc shl 1) and 0xFFFF }
    }
    return crc
}

/** wavOf()'s samples as a mono 16-bit FLAC file (STREAMINFO, then verbatim frames of 4096 samples). */
private fun flacOf(videoId: String): ByteArray {
    val wav = wavOf(videoId)
    val samples = ShortArray((wav.size - 44) / 2) { ByteBuffer.wrap(wav, 44 + it * 2, 2).order(ByteOrder.LITTLE_ENDIAN).short }
    val out = ByteArrayOutputStream()
    out.write("fLaC".toByteArray())
    val info = ByteBuffer.allocate(38)
    info.put(0x80.toByte()).put(0).put(0).put(34) // last metadata block, STREAMINFO, 34 bytes
    info.putShort(4096).putShort(4096).put(ByteArray(6)) // block sizes; frame sizes unknown
    info.putLong((SAMPLE_RATE.toLong() shl 44) or (0L shl 41) or (15L shl 36) or samples.size.toLong())
    info.put(ByteArray(16)) // no MD5
    out.write(info.array())
    samples.toList().chunked(4096).forEachIndexed { index, block ->
        val frame = ByteBuffer.allocate(11 + block.size * 2)
        // Sync + fixed blocking; block size 4096 (code 12) or 16-bit size-1 at the end (code 7); 16 kHz (code 5).
        frame.put(0xFF.toByte()).put(0xF8.toByte())
        frame.put((((if (block.size == 4096) 12 else 7) shl 4) or 5).toByte())
        frame.put(0x08) // mono, 16-bit samples
        frame.put(index.toByte()) // frame number (under 128: one UTF-8 byte)
        if (block.size != 4096) frame.putShort((block.size - 1).toShort())
        frame.put(crc8(frame.array(), 0, frame.position()).toByte())
        frame.put(0x02) // verbatim subframe, no wasted bits
        block.forEach { frame.putShort(it) }
        frame.putShort(crc16(frame.array(), 0, frame.position()).toShort())
        out.write(frame.array(), 0, frame.position())
    }
    return out.toByteArray()
}

/** The mime type a media format stands for: YouTube itags, or the other source's flac / aac. */
private fun mimeOf(format: String): String = when {
    format == "flac" -> "audio/flac"
    format.startsWith("aac") || format in setOf("139", "140", "141") -> "audio/mp4"
    format in setOf("249", "250", "251", "774") -> "audio/webm"
    else -> "audio/wav"
}

fun Route.media(standIn: StandIn) {
    get("/media/audio/{videoId}/{format}") {
        val videoId = call.parameters["videoId"]!!
        val format = call.parameters["format"]!!
        if (standIn.catalogue.song(videoId) == null) {
            call.respondText("No such media", status = HttpStatusCode.NotFound)
            return@get
        }
        val bytes = if (format == "flac") flacOf(videoId) else wavOf(videoId)
        val type = ContentType.parse(mimeOf(format))
        val total = bytes.size
        call.response.header("Accept-Ranges", "bytes")
        val range = call.request.headers["Range"]
        if (range == null) {
            call.respondBytes(bytes, type)
            return@get
        }
        // One range: "bytes=a-b", "bytes=a-" or the suffix form "bytes=-n".
        val spec = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())
        val first = spec?.groupValues?.get(1)?.toIntOrNull()
        val last = spec?.groupValues?.get(2)?.toIntOrNull()
        val (start, end) = when {
            first != null -> first to minOf(last ?: (total - 1), total - 1)
            last != null -> maxOf(total - last, 0) to total - 1
            else -> -1 to -1
        }
        if (start !in 0 until total || end < start) {
            call.response.header("Content-Range", "bytes */$total")
            call.respondText("Range not satisfiable", status = HttpStatusCode.RequestedRangeNotSatisfiable)
            return@get
        }
        call.response.header("Content-Range", "bytes $start-$end/$total")
        call.respondBytes(bytes.copyOfRange(start, end + 1), type, HttpStatusCode.PartialContent)
    }

    // An HLS media playlist of a song's WAV in two byte ranges, as offline saving reads one.
    get("/media/hls/{videoId}") {
        val videoId = call.parameters["videoId"]!!
        val size = wavOf(videoId).size
        val segment = "#EXTINF:1.5,\n#EXT-X-BYTERANGE:%d\n/media/audio/$videoId/wav\n"
        call.respondText(
            "#EXTM3U\n#EXT-X-TARGETDURATION:2\n" + segment.format(size / 2).replace("\n/", "@0\n/") +
                segment.format(size - size / 2) + "#EXT-X-ENDLIST\n",
            ContentType.parse("application/vnd.apple.mpegurl"),
        )
    }

    get("/media/artwork/{colour}") {
        // The path names the colour ("3F51B5"); a size suffix as image hosts take it ("=w544-h544")
        // sets the edge, 120 px by default.
        val asked = call.parameters["colour"]!!
        val colour = asked.substringBefore('=').takeIf { it.matches(Regex("[0-9A-Fa-f]{6}")) }
        if (colour == null) {
            call.respondText("No such image", status = HttpStatusCode.NotFound)
            return@get
        }
        // Only the width is read, so h and other size options are ignored and the image is always
        // square, while the image hosts size width and height separately.
        val edge = Regex("=w(\\d+)").find(asked)?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(16, 1024) ?: 120
        val image = BufferedImage(edge, edge, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.decode("#$colour")
            fillRect(0, 0, edge, edge)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        call.respondBytes(png, ContentType.Image.PNG)
    }
}
