// Stand-in for the LaTeX renderer's layout helpers (not served here): text boxes (cached for one
// render pass, which LatexRenderer.measure clears), rules, and boxes set on a common baseline.
package com.hrm.latex.renderer.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import com.hrm.latex.renderer.layout.NodeLayout
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.model.textStyle

object LayoutUtils {
    private val textLayouts = HashMap<Pair<String, TextStyle>, TextLayoutResult>()

    fun clearCache() = synchronized(textLayouts) { textLayouts.clear() }

    /** One line of text in the context's style; the box is its line box, the baseline its first baseline. */
    fun text(text: String, context: RenderContext, measurer: TextMeasurer): NodeLayout {
        val style = context.textStyle()
        val layout = synchronized(textLayouts) {
            textLayouts.getOrPut(text to style) { measurer.measure(AnnotatedString(text), style) }
        }
        return NodeLayout(layout.size.width.toFloat(), layout.size.height.toFloat(), layout.firstBaseline) { x, y ->
            drawText(layout, topLeft = Offset(x, y))
        }
    }

    /** A filled bar whose bottom edge is its baseline. */
    fun rule(width: Float, thickness: Float, color: Color): NodeLayout = NodeLayout(width, thickness, thickness) { x, y ->
        drawRect(color, Offset(x, y), Size(width, thickness))
    }

    /** A box placed [x] from the left with its baseline [shift] below (negative: above) the common baseline. */
    class Placed(val layout: NodeLayout, val x: Float, val shift: Float)

    fun stack(items: List<Placed>): NodeLayout {
        if (items.isEmpty()) return NodeLayout.EMPTY
        val ascent = items.maxOf { it.layout.baseline - it.shift }
        val descent = items.maxOf { it.layout.height - it.layout.baseline + it.shift }
        val left = minOf(0f, items.minOf { it.x })
        val width = items.maxOf { it.x + it.layout.width } - left
        return NodeLayout(width, ascent + descent, ascent) { x, y ->
            items.forEach { it.layout.draw(this, x + it.x - left, y + ascent + it.shift - it.layout.baseline) }
        }
    }
}
