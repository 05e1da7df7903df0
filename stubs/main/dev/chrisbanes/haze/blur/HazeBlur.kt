// Stand-in for haze-blur (not served here): no blur; the surface is drawn as its translucent tint.
package dev.chrisbanes.haze.blur

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazePerformanceMode
import dev.chrisbanes.haze.HazeProgressive

/** A colour laid over the blurred backdrop. */
class HazeColorEffect private constructor(val color: Color) {
    companion object {
        fun tint(color: Color) = HazeColorEffect(color)
    }
}

/** What a blur style block may set. */
class HazeBlurStyleScope {
    internal var tints: List<HazeColorEffect> = emptyList()
    internal var fallback: HazeColorEffect? = null

    fun backgroundColor(color: Color) {}
    fun blurRadius(radius: Dp) {}
    fun noiseFactor(factor: Float) {}
    fun progressive(progressive: HazeProgressive?) {}
    fun colorEffects(effects: List<HazeColorEffect>) { tints = effects }
    fun fallbackColorEffect(effect: HazeColorEffect) { fallback = effect }
}

class HazeBlurStyle(val block: HazeBlurStyleScope.() -> Unit)

/**
 * Draws the style's tint where the blur would be: its fallback tint when it names one (the look
 * haze gives where it cannot blur), else its colour effects one over another.
 */
fun Modifier.hazeBlur(input: HazeInput, style: HazeBlurStyle, performance: HazePerformanceMode? = null): Modifier {
    val scope = HazeBlurStyleScope().apply(style.block)
    val colors = scope.fallback?.let { listOf(it.color) } ?: scope.tints.map { it.color }
    return drawBehind { colors.forEach { drawRect(it) } }
}
