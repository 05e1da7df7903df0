/*
 * Draws a chat bubble outline whose corner radii follow the item's place in its [BubbleGroup],
 * with an optional tail at the bottom corner on the sender's side. The path is always built as if
 * the bubble were the user's own, with the tail on the right, and [x] mirrors each horizontal
 * coordinate for other bubbles. [glassFrame] gives a rounded rectangle with the same corner
 * choices, and equals/hashCode let equal shapes compare as equal.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

class BubbleShape(private val mine: Boolean, private val group: BubbleGroup, private val tailed: Boolean = !group.bottom) : Shape {

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        val t = with(density) { BubbleTail.toPx() }
        val rightEdge = w - t
        // Radii are capped at half the smaller side of the body (without the tail strip), e.g.
        // w=100, tail 8, h=40 gives rightEdge 92 and cap 20.
        val cap = 0.5f * minOf(rightEdge, h)
        val big = minOf(with(density) { Round.toPx() }, cap)
        val small = minOf(with(density) { Tight.toPx() }, cap)
        val rTop = if (group.top) small else big
        // A tailed bubble gets no rounded bottom corner on the tail side, because the tail curve
        // takes its place.
        val rBottom = if (tailed) 0f else if (group.bottom) small else big
        // The rise is limited to h - rTop, so the tail never starts above the end of the top
        // corner.
        val rise = minOf(with(density) { TailRise.toPx() }, h - rTop)

        // Quarter-ellipse from (ax, ay) to (cx, cy) with corner point (bx, by), as a cubic Bézier.
        fun corner(p: Path, ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float) {
            // 0.5523 is the usual cubic Bézier factor for approximating a quarter circle.
            val k = 0.5523f
            p.cubicTo(x(w, ax + k * (bx - ax)), ay + k * (by - ay), x(w, cx + k * (bx - cx)), cy + k * (by - cy), x(w, cx), cy)
        }

        val path = Path()
        path.moveTo(x(w, big), 0f)
        path.lineTo(x(w, rightEdge - rTop), 0f)
        corner(path, rightEdge - rTop, 0f, rightEdge, 0f, rightEdge, rTop)

        if (tailed) {
            path.lineTo(x(w, rightEdge), h - rise)
            // The tail bends from the body edge down and out to the outer corner (w, h), so it
            // fills the strip reserved by t.
            path.cubicTo(
                x(w, rightEdge), h - rise * 0.3f,
                x(w, rightEdge + t * 0.45f), h,
                x(w, w), h,
            )
        } else {
            path.lineTo(x(w, rightEdge), h - rBottom)
            corner(path, rightEdge, h - rBottom, rightEdge, h, rightEdge - rBottom, h)
        }
        // The corners away from the tail always use the full radius, whatever the grouping.
        path.lineTo(x(w, big), h)
        corner(path, big, h, 0f, h, 0f, h - big)
        path.lineTo(x(w, 0f), big)
        corner(path, 0f, big, 0f, 0f, big, 0f)
        path.close()
        return Outline.Generic(path)
    }

    /** Mirrors horizontally for bubbles that are not the user's own. */
    private fun x(w: Float, v: Float) = if (mine) v else w - v

    fun glassFrame(): RoundedCornerShape {
        val top = if (group.top) Tight else Round
        val bottom = if (tailed) Dp(0f) else if (group.bottom) Tight else Round
        // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart, so the grouped and
        // tailed corners go on the end side for own bubbles and on the start side otherwise.
        return if (mine) RoundedCornerShape(Round, top, bottom, Round)
        else RoundedCornerShape(top, Round, Round, bottom)
    }

    override fun equals(other: Any?) =
        other is BubbleShape && other.mine == mine && other.group == group && other.tailed == tailed

    override fun hashCode() = (if (mine) 1 else 0) + group.hashCode() * 2 + if (tailed) 7 else 0
}
