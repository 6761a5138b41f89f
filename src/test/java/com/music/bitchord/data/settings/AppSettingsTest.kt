/*
 * Writes several settings of different kinds, reinitialises AppSettings from the application
 * context, and checks that each value is read back from storage. The values cover an enum, a byte
 * count, a list order, an empty set and strings holding commas and quotes.
 */
package com.music.bitchord.data.settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    @Test
    fun settingsWrittenAreReadBackAfterReinitFromTheSameContext() {
        // The order is reversed so the saved value differs from the one loaded before.
        val order = AppSettings.lyricsSourceOrder.value.reversed()
        AppSettings.setThemeMode(ThemeMode.DARK)
        AppSettings.setAudioCacheLimitBytes(64L * 1024 * 1024)
        AppSettings.setLyricsSourceOrder(order)
        // An empty set must be stored as empty rather than falling back to the default set of
        // sources.
        AppSettings.setLyricsSources(emptySet())
        // The entries contain a comma and quotes, so a stored form that split on delimiters would
        // break them apart.
        AppSettings.setRecentSearches(listOf("a, \"b\"", "c"))

        // Re-initialising reloads every key from storage; a value that was not stored would fall
        // back to its default here.
        AppSettings.init(RuntimeEnvironment.getApplication())

        assertEquals(ThemeMode.DARK, AppSettings.themeMode.value)
        assertEquals(64L * 1024 * 1024, AppSettings.audioCacheLimitBytes.value)
        assertEquals(order, AppSettings.lyricsSourceOrder.value)
        assertEquals(emptySet<Any>(), AppSettings.lyricsSources.value)
        assertEquals(listOf("a, \"b\"", "c"), AppSettings.recentSearches.value)
    }
}
