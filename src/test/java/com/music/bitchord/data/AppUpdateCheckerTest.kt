/*
 * Runs the update check against the test server's catalogue. It asserts that the reported version
 * is the release tag without its leading "v", and that the downloaded APK matches the advertised
 * asset size and the uncompressed size of its first zip entry.
 */
package com.music.bitchord.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.TestServer
import com.music.bitchord.downloadAppUpdate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {
    @Test
    fun findsTheNewerReleaseAndDownloadsItsApk() = runBlocking {
        val release = TestServer.attach().catalogue.release
        val context = ApplicationProvider.getApplicationContext<Context>()
        // check returns a Result of a nullable update, and the !! fails the test when no newer
        // release is found.
        val found = AppUpdateChecker.check(context).getOrThrow()!!
        assertEquals(release.tag.removePrefix("v"), found.version)
        val apk = downloadAppUpdate(context).getOrThrow()
        assertEquals(found.assets.single().size, apk.length())
        // ZipFile reads the uncompressed size of the archive's first entry. This shows the file is
        // a complete zip, not just a file of the right length.
        ZipFile(apk).use { assertEquals(release.apkSize.toLong(), it.entries().nextElement().size) }
    }
}
