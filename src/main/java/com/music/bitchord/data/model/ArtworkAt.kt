package com.music.bitchord.data.model

/** Google image hosts (lh3.googleusercontent.com, yt3.ggpht.com...), which resize on request. */
private val GOOGLE_IMAGE_HOST = Regex("^https?://[^/]*(googleusercontent\\.com|ggpht\\.com)/")

/**
 * This artwork URL asking for a square image of [size] pixels. Google image URLs carry their size
 * after the last '=' (e.g. "=w60-h60-l90-rj"), which is replaced; other URLs are returned unchanged.
 */
fun String.artworkAt(size: Int): String {
    if (!GOOGLE_IMAGE_HOST.containsMatchIn(this)) return this
    // The size is cut only when a '=' follows the first character and no '/' comes after it.
    // Otherwise the suffix is appended to the whole URL.
    val cut = lastIndexOf('=')
    val base = if (cut > 0 && indexOf('/', cut) < 0) substring(0, cut) else this
    return "$base=w$size-h$size-l90-rj"
}

/** The artwork of [song] at [size] pixels, or null when the song has none. */
fun artworkAt(song: Song, size: Int): String? = song.thumbnailUrl?.artworkAt(size)
