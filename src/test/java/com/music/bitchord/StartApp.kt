package com.music.bitchord

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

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
        compose.runOnUiThread { saveScreenshot(compose.activity, "start") }
        println("saved target/screenshots/start.png; the screen shows:")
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
