// Stand-in for haze-glass (not served here): no refraction; the surface is drawn as its translucent tint.
package dev.chrisbanes.haze.glass

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput

/** How far in from the edge refraction bends the backdrop. */
sealed class RefractionProfile {
    class Edge(val width: Dp) : RefractionProfile()
}

/** What a glass style block may set. */
class GlassStyleScope {
    internal var shape: Shape = RectangleShape
    internal var tint: Color = Color.Transparent

    fun shape(shape: Shape) { this.shape = shape }
    fun backgroundColor(color: Color) {}
    fun tint(color: Color) { tint = color }
    fun optics(
        refractionDepth: Float, screenExpose: Float, edgeWidth: Dp, blurRadius: Dp,
        replaceAmount: Float, refractionEdge: RefractionProfile,
    ) {}
    fun specularIntensity(intensity: Float) {}
    fun ambientResponse(response: Float) {}
    fun chromaticAberrationStrength(strength: Float) {}
    fun edgeSoftness(softness: Dp) {}
    fun edgeShadow(color: Color) {}
}

/** A glass material: its preset, then the blocks added with [then]. */
class GlassStyle private constructor(internal val blocks: List<GlassStyleScope.() -> Unit>) {
    fun then(block: GlassStyleScope.() -> Unit) = GlassStyle(blocks + block)

    companion object {
        val Clear = GlassStyle(emptyList())
        val Regular = GlassStyle(emptyList())
    }
}

/** Draws the style's tint in its shape where the glass would be. */
fun Modifier.hazeGlass(input: HazeInput, style: GlassStyle): Modifier {
    val scope = GlassStyleScope().apply { style.blocks.forEach { it() } }
    return clip(scope.shape).drawBehind { drawRect(scope.tint) }
}
