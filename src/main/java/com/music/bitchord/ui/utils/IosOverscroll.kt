package com.music.bitchord.ui.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.OverscrollFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.sign

/** The furthest the content stretches past an edge, however far it is pulled. */
private val MAX_STRETCH = 160.dp

/** iOS's rubber-band constant: how hard the stretch resists. */
private const val RUBBER_BAND = 0.55f

/**
 * Overscroll as on iOS: pulling past an edge moves the content with a rubber-band resistance, and
 * letting go (or a fling hitting the edge) springs it back.
 */
@Composable
fun rememberIosOverscrollFactory(): OverscrollFactory {
    val density = LocalDensity.current
    // Keyed on density so the pixel limit follows the screen density.
    return remember(density) { IosOverscrollFactory(density) }
}

private data class IosOverscrollFactory(private val density: Density) : OverscrollFactory {
    /**
     * MAX_STRETCH is converted to pixels once per effect; e.g. 160dp is 480px at density 3.
     */
    override fun createOverscrollEffect(): OverscrollEffect = IosOverscrollEffect(with(density) { MAX_STRETCH.toPx() })
}

/**
 * With limit L, a pull of L/0.55 shows a shift of L/2, and the shift never reaches L.
 */
private class IosOverscrollEffect(private val limit: Float) : OverscrollEffect {
    /** How far the user has pulled past the edge, before resistance; x and y. */
    private var pulledX by mutableFloatStateOf(0f)
    private var pulledY by mutableFloatStateOf(0f)

    /** The visible shift for a pull of [pulled]: grows ever slower towards [limit]. */
    private fun stretch(pulled: Float): Float =
        sign(pulled) * (1f - 1f / (abs(pulled) * RUBBER_BAND / limit + 1f)) * limit

    /**
     * Also true during springBack, which sets the pull on each frame.
     */
    override val isInProgress: Boolean get() = pulledX != 0f || pulledY != 0f

    override fun applyToScroll(
        delta: Offset,
        source: NestedScrollSource,
        performScroll: (Offset) -> Offset,
    ): Offset {
        // A scroll against the stretch first takes the stretch back.
        val relaxX = relax(pulledX, delta.x)
        val relaxY = relax(pulledY, delta.y)
        pulledX -= relaxX
        pulledY -= relaxY
        // The rest goes to the content; whatever it cannot take lies past the edge.
        val toScroll = Offset(delta.x - relaxX, delta.y - relaxY)
        val consumed = performScroll(toScroll)
        val left = toScroll - consumed
        // Only a finger stretches; a fling's leftover bounces in applyToFling.
        if (source == NestedScrollSource.UserInput) {
            pulledX += left.x
            pulledY += left.y
            // During a drag the whole delta is reported as consumed, so parents receive nothing
            // while stretching.
            return delta
        }
        // Other sources report only the relaxed part plus what the content took.
        return Offset(relaxX, relaxY) + consumed
    }

    /** The part of [delta] that moves [pulled] back towards 0 (never past it). */
    private fun relax(pulled: Float, delta: Float): Float =
        if (pulled == 0f || sign(delta) == sign(pulled)) 0f else if (abs(delta) > abs(pulled)) -pulled else delta

    override suspend fun applyToFling(velocity: Velocity, performFling: suspend (Velocity) -> Velocity) {
        // Released while stretched: spring back and drop the fling. Otherwise fling, then bounce
        // with what velocity the edge left over.
        val left = if (isInProgress) velocity else performFling(velocity)
        // The spring starts from the shown shift, not the raw pull. X finishes before Y starts,
        // since each call suspends until its spring ends.
        springBack(stretch(pulledX), left.x * RUBBER_BAND) { pulledX = it }
        springBack(stretch(pulledY), left.y * RUBBER_BAND) { pulledY = it }
    }

    private suspend fun springBack(shown: Float, velocity: Float, set: (Float) -> Unit) {
        // No shift and no velocity: skip, so the pull stays at 0.
        if (shown == 0f && velocity == 0f) return
        // Each frame's shown value is turned back into a pull, so stretch() in the layer
        // reproduces it.
        Animatable(shown).animateTo(0f, spring(Spring.DampingRatioNoBouncy, Spring.StiffnessMediumLow), velocity) {
            set(pull(value))
        }
        set(0f)
    }

    /** The pull that shows as [shown]: the inverse of [stretch]. */
    private fun pull(shown: Float): Float {
        // Capped below limit because the inverse divides by zero at shown == limit.
        val s = abs(shown).coerceAtMost(limit * 0.999f)
        // e.g. a shown shift of L/2 gives a pull of L/0.55, matching stretch.
        return sign(shown) * (limit / (1f - s / limit) - limit) / RUBBER_BAND
    }

    override val node: DelegatableNode = object : Modifier.Node(), LayoutModifierNode {
        // Size is unchanged; the stretch is only visual.
        override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
            val placeable = measurable.measure(constraints)
            return layout(placeable.width, placeable.height) {
                // The pull is read inside the layer block, so a change moves the content on draw
                // without re-measuring.
                placeable.placeWithLayer(0, 0) {
                    translationX = stretch(pulledX)
                    translationY = stretch(pulledY)
                }
            }
        }
    }
}
