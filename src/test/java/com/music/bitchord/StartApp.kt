package com.music.bitchord

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.music.bitchord.playback.PlaybackService
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (`mvn -B test -Pstart`): the stand-in on a free loopback port, MainActivity under
 * Robolectric with PlaybackService bound, Home loaded; saves target/screenshots/start.png and prints
 * what the screen shows. Not part of the default test run.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(PlaybackServiceRule()).around(compose)

    @Test
    fun start() {
        compose.waitUntilAtLeastOneExists(hasText("Quick picks"), 20_000)
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { root.draw(android.graphics.Canvas(bitmap)) }
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${out.path}; the screen shows:")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { rootNode ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
                val label = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
                listOfNotNull(texts, label).filter { it.isNotBlank() }.forEach { println("  $it") }
                node.children.forEach(::walk)
            }
            walk(rootNode)
        }
    }
}
