package com.music.bitchord

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.MainViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Pstart`): the stand-in on a free loopback port, MainActivity under
 * Robolectric with PlaybackService bound, Home loaded; saves target/screenshots/start.png and prints
 * what the screen shows. Not part of the default test run.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A common phone's screen rather than Robolectric's default 320x470dp.
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * PlaybackServiceRule is the outer rule, so the server is attached and the service bindable
     * before this rule launches MainActivity, and the service is destroyed only after the activity
     * is closed.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(PlaybackServiceRule()).around(compose)

    @Test
    fun start() {
        // Home is loaded once its feed's Quick picks are in (the new-releases shelf may come first, above them).
        val viewModel = ViewModelProvider(compose.activity.viewModelStore, ViewModelProvider.NewInstanceFactory())[MainViewModel::class.java]
        // Loading and error states count as an empty feed, so they keep the wait going; after 20 s
        // waitUntil throws and the test fails.
        compose.waitUntil(20_000) { (viewModel.home.value as? UiState.Success)?.data.orEmpty().any { it.title == "Quick picks" } }
        compose.waitForIdle()
        // saveScreenshot idles the main looper to get the PixelCopy callback, so it runs on the UI
        // thread.
        compose.runOnUiThread { saveScreenshot(compose.activity, "start") }
        println("saved target/screenshots/start.png; the screen shows:")
        // Each window, such as a dialog or popup, has its own root; walking every root captures
        // them all.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { rootNode ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
                val label = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
                // A node with both text and a description prints two lines; blank ones print
                // nothing.
                listOfNotNull(texts, label).filter { it.isNotBlank() }.forEach { println("  $it") }
                node.children.forEach(::walk)
            }
            walk(rootNode)
        }
    }
}
