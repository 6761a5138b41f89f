/*
 * Hosts the whole Compose UI in one activity and feeds incoming intents to PlayerDeepLink and
 * MusicLink, both at creation and whenever a new intent arrives. Settings flows are collected as
 * lifecycle-aware state: the theme mode decides the dark flag for BitChordTheme, and the theme's
 * background colour is drawn into a layer backdrop. That backdrop, the overscroll factory and the
 * liquid glass flag reach BitChordApp through composition locals. The performance settings are
 * pushed to the window from a launched effect rather than during composition.
 */
package com.music.bitchord

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.ThemeMode
import com.music.bitchord.playback.MusicLink
import com.music.bitchord.playback.PlayerDeepLink
import com.music.bitchord.ui.components.LocalAppBackdrop
import com.music.bitchord.ui.components.LocalLiquidGlassEnabled
import com.music.bitchord.ui.components.backdrop.backdrops.rememberLayerBackdrop
import com.music.bitchord.ui.performance.resolvePerformanceRefreshRate
import com.music.bitchord.ui.theme.BitChordTheme
import com.music.bitchord.ui.utils.rememberIosOverscrollFactory

/**
 * 单 Activity 宿主。负责：
 *  - 启用边到边显示
 *  - 将启动与新到达的 Intent 交给播放器深链与音乐链接处理
 *  - 向渲染树注入 iOS 味道的过度滚动回弹
 *  - 观察性能模式并应用到窗口，观察液态玻璃偏好并下传
 *  - 依用户选择解析主题（跟随系统 / 亮 / 暗）
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Both links see the launch intent before any content is set, the same order that
        // onNewIntent uses.
        PlayerDeepLink.consume(intent)
        MusicLink.consume(intent)
        setContent {
            val themeMode by AppSettings.themeMode.collectAsStateWithLifecycle()
            val highPerf by AppSettings.highPerformanceMode.collectAsStateWithLifecycle()
            val liquidGlass by AppSettings.liquidGlass.collectAsStateWithLifecycle()
            // 过度滚动回弹：iOS 式拉伸横跨整个渲染树。
            val overscroll = rememberIosOverscrollFactory()
            val performanceRefresh by AppSettings.performanceRefreshRate.collectAsStateWithLifecycle()
            val composeView = LocalView.current
            // Keyed on all three values, so it runs on first composition and runs again whenever
            // high performance, the refresh setting or the hosting view changes.
            LaunchedEffect(highPerf, performanceRefresh, composeView) {
                applyPerformanceMode(highPerf, performanceRefresh, composeView)
            }

            // Only SYSTEM reads the system setting, so only that mode follows system dark mode
            // changes; LIGHT and DARK ignore it.
            val dark = when (themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            BitChordTheme(darkTheme = dark) {
                // 为全应用背景提供一个图层 backdrop，供液态玻璃组件使用
                val surfaceColor = MaterialTheme.colorScheme.background
                // The layer draws the theme background first and then the content, so glass
                // components that sample it see the background behind the content.
                val appBackdrop = rememberLayerBackdrop {
                    drawRect(surfaceColor)
                    drawContent()
                }
                CompositionLocalProvider(
                    LocalOverscrollFactory provides overscroll,
                    LocalLiquidGlassEnabled provides liquidGlass,
                    LocalAppBackdrop provides appBackdrop,
                ) {
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        // maxWidth from the surrounding BoxWithConstraints is passed down as the
                        // screen width.
                        BitChordApp(
                            darkTheme = dark,
                            screenWidth = maxWidth,
                            appBackdrop = appBackdrop,
                        )
                    }
                }
            }
        }
    }

    // 高性能模式下请求解析出的刷新率，否则交还系统决定
    private fun applyPerformanceMode(
        enabled: Boolean,
        refreshRate: Int,
        composeView: View,
    ) {
        // The rate is resolved against the view's display even when disabled, but it is only used
        // when enabled.
        val refresh = resolvePerformanceRefreshRate(composeView.display, refreshRate)
        // Window attributes are read, changed and assigned back, because the window applies new
        // attributes only when they are set. For example, enabled with a resolved 120f requests
        // 120 Hz, while disabled writes 0f and leaves the rate to the system.
        window.attributes = window.attributes.apply {
            preferredRefreshRate = if (enabled) refresh else 0f
        }
        // Below API 35 only the window attribute above applies. From 35 on, high performance also
        // turns off power-saving frame balancing and asks the view for the resolved rate; NaN
        // returns the view to its default behaviour.
        if (Build.VERSION.SDK_INT >= 35) {
            window.setFrameRatePowerSavingsBalanced(!enabled)
            composeView.setRequestedFrameRate(
                if (enabled) refresh else Float.NaN,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this one rather than the
        // launch intent.
        setIntent(intent)
        PlayerDeepLink.consume(intent)
        MusicLink.consume(intent)
    }
}
