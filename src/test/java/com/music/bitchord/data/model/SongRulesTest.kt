/*
 * Checks two Song rules. The first decides when two songs are the same track: by id, or by a
 * shared device URI even when the ids differ. The second covers artwork URL resizing. Only URLs
 * that carry or accept a Google image size suffix get a "=wN-hN-l90-rj" suffix for the requested
 * size, and other hosts are returned unchanged.
 */
package com.music.bitchord.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SongRulesTest {
    /**
     * Title and artist are fixed, so only the id, local URI and artwork vary between cases.
     */
    private fun song(id: String, uri: String? = null, art: String? = null) = Song(id, "T", "A", art, localUri = uri)

    @Test
    fun sameTrackBySameIdOrSameDeviceFile() {
        assertTrue(song("a").isSameTrackAs(song("a")))
        assertFalse(song("a").isSameTrackAs(song("b")))
        assertFalse(song("a").isSameTrackAs(null))
        // A shared localUri makes two different ids the same track, while different URIs do not.
        assertTrue(song("a", "content://1").isSameTrackAs(song("b", "content://1")))
        assertFalse(song("a", "content://1").isSameTrackAs(song("b", "content://2")))
    }

    @Test
    fun artworkAtResizesGoogleImagesOnly() {
        // The existing "=w60-h60…" suffix is replaced, not appended to.
        assertEquals(
            "https://lh3.googleusercontent.com/abc=w544-h544-l90-rj",
            "https://lh3.googleusercontent.com/abc=w60-h60-l90-rj".artworkAt(544),
        )
        // A URL with no suffix gets one appended.
        assertEquals("https://yt3.ggpht.com/x=w160-h160-l90-rj", "https://yt3.ggpht.com/x".artworkAt(160))
        assertEquals("https://i.ytimg.com/vi/a/hqdefault.jpg", "https://i.ytimg.com/vi/a/hqdefault.jpg".artworkAt(160))
        // A song without artwork gives null rather than a URL.
        assertNull(artworkAt(song("a"), 160))
        // A "=s88" size suffix is also replaced by the width-height form.
        assertEquals("https://yt3.ggpht.com/x=w90-h90-l90-rj", artworkAt(song("a", art = "https://yt3.ggpht.com/x=s88"), 90))
    }
}
