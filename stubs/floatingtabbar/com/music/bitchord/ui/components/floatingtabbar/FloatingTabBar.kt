// Stand-in for the floating tab bar library (io.github.elyesmansour:floatingTabBar, which no registry
// here serves): only the members GlassNavBar calls. A working Compose tab bar: a pill of tabs plus a
// standalone tab, with a now-playing accessory above it; scrolling the content down collapses the bar
// to the selected tab with the inline accessory beside it, scrolling up expands it again.
package com.music.bitchord.ui.components.floatingtabbar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The now-playing accessory: its modifier and the visibility scope it is shown in. */
typealias FloatingTabBarAccessory = @Composable (Modifier, AnimatedVisibilityScope) -> Unit

/** Collapses the bar while the content scrolls down, expands it while it scrolls up. */
class FloatingTabBarScrollConnection(private val threshold: Float = 24f) : NestedScrollConnection {
    var isInline by mutableStateOf(false)
        private set
    private var travel = 0f

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        val dy = consumed.y
        travel = if (travel * dy < 0f) dy else travel + dy
        if (travel < -threshold) isInline = true
        if (travel > threshold) isInline = false
        return Offset.Zero
    }
}

@Composable
fun rememberFloatingTabBarScrollConnection(): FloatingTabBarScrollConnection =
    remember { FloatingTabBarScrollConnection() }

@Immutable
class FloatingTabBarSizes(val tabBarContentPadding: PaddingValues, val tabContentPadding: PaddingValues)

@Immutable
class FloatingTabBarColors(val containerColor: Color, val contentBackgroundColor: Color, val indicatorColor: Color)

@Immutable
class FloatingTabBarElevations(val expanded: Dp, val inline: Dp)

object FloatingTabBarDefaults {
    fun sizes(
        tabBarContentPadding: PaddingValues = PaddingValues(4.dp),
        tabContentPadding: PaddingValues = PaddingValues(vertical = 6.dp),
    ) = FloatingTabBarSizes(tabBarContentPadding, tabContentPadding)

    fun colors(containerColor: Color, contentBackgroundColor: Color, indicatorColor: Color) =
        FloatingTabBarColors(containerColor, contentBackgroundColor, indicatorColor)

    fun elevations(expanded: Dp = 4.dp, inline: Dp = 4.dp) = FloatingTabBarElevations(expanded, inline)
}

/** Collects the tabs that the bar's content declares. */
class FloatingTabBarScope internal constructor() {
    internal class Tab(
        val index: Int,
        val title: (@Composable () -> Unit)?,
        val icon: @Composable () -> Unit,
        val onClick: () -> Unit,
    )

    internal val tabs = mutableListOf<Tab>()
    internal val standalone = mutableListOf<Tab>()

    fun tab(index: Int, title: @Composable () -> Unit, icon: @Composable () -> Unit, onClick: () -> Unit) {
        tabs += Tab(index, title, icon, onClick)
    }

    fun standaloneTab(index: Int, icon: @Composable () -> Unit, onClick: () -> Unit) {
        standalone += Tab(index, null, icon, onClick)
    }
}

@Composable
fun FloatingTabBar(
    selectedIndex: Int,
    scrollConnection: FloatingTabBarScrollConnection,
    modifier: Modifier = Modifier,
    tabBarContainerModifier: @Composable () -> Modifier = { Modifier },
    inlineAccessory: FloatingTabBarAccessory? = null,
    expandedAccessory: FloatingTabBarAccessory? = null,
    colors: FloatingTabBarColors = FloatingTabBarDefaults.colors(Color.White, Color.Transparent, Color.LightGray),
    sizes: FloatingTabBarSizes = FloatingTabBarDefaults.sizes(),
    elevations: FloatingTabBarElevations = FloatingTabBarDefaults.elevations(),
    contentKey: Any? = null,
    content: FloatingTabBarScope.() -> Unit,
) {
    val scope = remember(contentKey, content) { FloatingTabBarScope().apply(content) }
    val inline = scrollConnection.isInline
    val shape = RoundedCornerShape(50)
    val container = Modifier
        .shadow(if (inline) elevations.inline else elevations.expanded, shape)
        .clip(shape)
        .background(colors.containerColor)
        .then(tabBarContainerModifier())

    @Composable
    fun TabItem(tab: FloatingTabBarScope.Tab, showTitle: Boolean) {
        val background by animateColorAsState(
            if (tab.index == selectedIndex) colors.indicatorColor else colors.contentBackgroundColor,
            label = "tabIndicator",
        )
        Column(
            modifier = Modifier
                .clip(shape)
                .background(background)
                .clickable(onClick = tab.onClick)
                .padding(sizes.tabContentPadding)
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            tab.icon()
            if (showTitle) tab.title?.invoke()
        }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (expandedAccessory != null) Accessory(!inline, expandedAccessory)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Expanded, the tabs take what the standalone tab leaves; inline, the accessory does.
            Row(
                (if (inline) Modifier else Modifier.weight(1f, fill = false)).then(container).padding(sizes.tabBarContentPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val shown = if (inline) scope.tabs.filter { it.index == selectedIndex }.ifEmpty { scope.tabs.take(1) } else scope.tabs
                shown.forEach { key(it.index) { TabItem(it, showTitle = !inline) } }
            }
            Box(if (inline) Modifier.weight(1f) else Modifier) {
                if (inlineAccessory != null) Accessory(inline, inlineAccessory)
            }
            scope.standalone.forEach {
                key(it.index) { Box(container.padding(sizes.tabBarContentPadding)) { TabItem(it, showTitle = false) } }
            }
        }
    }
}

@Composable
private fun Accessory(visible: Boolean, accessory: FloatingTabBarAccessory) {
    AnimatedVisibility(visible = visible) { accessory(Modifier, this) }
}
