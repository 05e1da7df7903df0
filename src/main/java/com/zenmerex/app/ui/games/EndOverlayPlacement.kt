/*
 * Places one card child in a layout that fills the max constraints. The card is centred on the
 * board's centre when a board rect is given, else on the layout centre. Boards narrower than 600
 * dp instead put the card's top below the board top by a width-scaled lift. Both axes keep an 8 dp
 * margin.
 */
package com.zenmerex.app.ui.games

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

class EndOverlayPlacement(private val board: Rect?, private val layoutDensity: Density) : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                val card = measurables[0].measure(constraints.copy(minWidth = 0, minHeight = 0))
                val (mw, mh) = constraints.maxWidth to constraints.maxHeight
                return layout(mw, mh) {
                    val cx = board?.center?.x ?: mw / 2f
                    val cy = board?.center?.y ?: mh / 2f
                    val margin = with(layoutDensity) { 8.dp.roundToPx() }
                    // The coerceAtLeast keeps the range non-empty when the card is wider than the
                    // room inside the margins, so the card is pinned to the left margin.
                    val x = (cx - card.width / 2f).toInt().coerceIn(margin, (mw - card.width - margin).coerceAtLeast(margin))
                    // On a narrow board, pin the card near the board's top edge, scaled with the board width
                    val under = board?.let { b ->
                        val m = (b.right - b.left) / with(layoutDensity) { 412.dp.toPx() }
                        // For example, a 206 dp board gives m = 0.5 and a 31 dp lift; a board 412
                        // dp or wider gets the full 62 dp.
                        val lift = with(layoutDensity) { 62.dp.toPx() } * m.coerceAtMost(1f)
                        (b.top + lift).toInt()
                    }
                    val underRoom = board != null && (board.right - board.left) < with(layoutDensity) { 600.dp.toPx() }
                    val y = if (under != null && underRoom) under else (cy - card.height / 2f).toInt()
                    card.place(x, y.coerceIn(margin, (mh - card.height - margin).coerceAtLeast(margin)))
                }
            }
        }
