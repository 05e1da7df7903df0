package com.zenmerex.app.ui.games

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser

/**
 * Authored chess-piece sets, stored as encoded path rows in [PieceSetsData]
 * and drawn into a Compose Canvas with androidx's PathParser.
 *
 * Each row carries path data, fill/stroke paint (solid, linear or radial
 * gradient), stroke width, fill/stroke opacity, cap/join and an optional
 * per-element matrix(a b c d e f) transform.
 */
object PieceArt {

    /** The authored sets. */
    val SETS = listOf("classic", "wood", "gold")

    private sealed interface Paint {
        class Solid(val color: Color) : Paint

        /** stops are (offset 0..1, color). */
        class Linear(
            val x1: Float, val y1: Float, val x2: Float, val y2: Float,
            val stops: Array<Pair<Float, Color>>,
        ) : Paint

        class Radial(val cx: Float, val cy: Float, val r: Float, val stops: Array<Pair<Float, Color>>) : Paint
    }

    private class Op(
        val path: Path,

        // null = 'none'
        val fill: Paint?,

        val stroke: Paint?,
        val width: Float,
        val fillAlpha: Float,
        val strokeAlpha: Float,
        val cap: StrokeCap,
        val join: StrokeJoin,
        /** Element transform, or null. */
        val matrix: Matrix?,
    )

    /** Decoded render ops per set/color/letter (decoded once, cached). */
    private val cache = HashMap<Triple<String, Boolean, Char>, List<Op>>()

    private fun color(argb: String): Color = Color(java.lang.Long.parseLong(argb, 16).toInt())

    private fun stops(s: String): Array<Pair<Float, Color>> = s.split(' ').filter { it.isNotEmpty() }
        .map { tok ->
            tok.substringBefore('@').toFloat() to color(tok.substringAfter('@'))
        }.toTypedArray()

    private fun paint(s: String): Paint? = when {
        s == "-" -> null
        s.startsWith("#") -> Paint.Solid(color(s.substring(1)))
        s.startsWith("L") -> {
            val (geom, st) = s.substring(1).split(' ', limit = 2)
            val (x1, y1, x2, y2) = geom.split(',').map(String::toFloat)
            Paint.Linear(x1, y1, x2, y2, stops(st))
        }

        s.startsWith("R") -> {
            val (geom, st) = s.substring(1).split(' ', limit = 2)
            val (cx, cy, r) = geom.split(',').map(String::toFloat)
            Paint.Radial(cx, cy, r, stops(st))
        }

        else -> null
    }

    private fun opsOf(set: String, white: Boolean, letter: Char): List<Op>? {
        val key = Triple(set, white, letter)
        cache[key]?.let { return it }
        val data = PieceSetsData.all[key] ?: return null
        val ops = data.lineSequence().filter { it.isNotBlank() }.map { line ->
            val p = line.split('\t')

            // d, fill, stroke, sw, fo, so, caps, mat
            val mat = p.getOrNull(7)?.takeIf { it.isNotEmpty() }?.let {
                // SVG matrix(a b c d e f) -> Compose 4x4 column-major values
                val v = it.split(',').map(String::toFloat)
                Matrix().also { m ->
                    // x' = a*x + c*y + e ; y' = b*x + d*y + f
                    m.values[Matrix.ScaleX] = v[0]
                    m.values[Matrix.SkewY] = v[1]
                    m.values[Matrix.SkewX] = v[2]
                    m.values[Matrix.ScaleY] = v[3]
                    m.values[Matrix.TranslateX] = v[4]
                    m.values[Matrix.TranslateY] = v[5]
                }
            }
            Op(
                path = PathParser().parsePathString(p[0]).toPath(),
                fill = paint(p[1]),
                stroke = paint(p[2]),
                width = p[3].toFloat(),
                fillAlpha = p[4].toFloat(),
                strokeAlpha = p[5].toFloat(),
                cap = when (p[6][0]) { 'r' -> StrokeCap.Round; 's' -> StrokeCap.Square; else -> StrokeCap.Butt },
                join = when (p[6][1]) { 'r' -> StrokeJoin.Round; 'v' -> StrokeJoin.Bevel; else -> StrokeJoin.Miter },
                matrix = mat,
            )
        }.toList()
        cache[key] = ops
        return ops
    }

    /** Gradient coordinates are fractions of the path's own bounding box,
     *  so map them through its bounds here. */
    private fun brushOf(p: Paint, path: Path): Pair<Brush?, Color?> {
        val bb = path.getBounds()
        return when (p) {
            is Paint.Solid -> null to p.color
            is Paint.Linear -> Brush.linearGradient(
                *p.stops,
                start = Offset(bb.left + p.x1 * bb.width, bb.top + p.y1 * bb.height),
                end = Offset(bb.left + p.x2 * bb.width, bb.top + p.y2 * bb.height),
            ) to null

            is Paint.Radial -> {
                // Radius is relative to the mean of the bbox width and height.
                val rpx = (p.r * (bb.width + bb.height) / 2f).coerceAtLeast(0.01f)
                Brush.radialGradient(
                    *p.stops,
                    center = Offset(bb.left + p.cx * bb.width, bb.top + p.cy * bb.height),
                    radius = rpx,
                ) to null
            }
        }
    }

    /** Does this set/color/letter have authored art? */
    fun has(set: String, white: Boolean, letter: Char) =
        PieceSetsData.all.containsKey(Triple(set, white, letter))

    /**
     * Draw one authored piece into a [size]px square box at [topLeft].
     * Pieces are authored in a 100-unit box and scaled to fit.
     * Returns false (draws nothing) when there's no authored art.
     */
    fun DrawScope.drawSetPiece(
        set: String,
        letter: Char,
        white: Boolean,
        topLeft: Offset,
        size: Float,
        alpha: Float = 1f,
    ): Boolean {
        val ops = opsOf(set, white, letter) ?: return false
        translate(topLeft.x, topLeft.y) {
            val s = size / 100f
            scale(s, s, Offset.Zero) {
                for (op in ops) {
                    fun scope() {
                        op.fill?.let { f ->
                            val (b, c) = brushOf(f, op.path)
                            if (b != null) drawPath(op.path, b, op.fillAlpha * alpha)
                            else drawPath(op.path, c!!, op.fillAlpha * alpha)
                        }
                        op.stroke?.let { st ->
                            val stroke = Stroke(op.width, join = op.join, cap = op.cap)
                            val (b, c) = brushOf(st, op.path)
                            if (b != null) {
                                drawPath(op.path, b, op.strokeAlpha * alpha, style = stroke)
                            } else {
                                drawPath(op.path, c!!, op.strokeAlpha * alpha, style = stroke)
                            }
                        }
                    }
                    op.matrix?.let { m ->
                        withTransform({ transform(m) }) { scope() }
                    } ?: scope()
                }
            }
        }
        return true
    }
}
