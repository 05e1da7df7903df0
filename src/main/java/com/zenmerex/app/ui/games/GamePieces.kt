package com.zenmerex.app.ui.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

@Composable
fun GamePiece(
    type: Char,
    white: Boolean,
    size: Dp,
    modifier: Modifier = Modifier,
    set: String? = null,
) {
    // Size is not a key because the lambda reads the canvas size at draw time, so resizing reuses
    // it.
    val draw: DrawScope.() -> Unit = remember(type, white, set) {
        {
            // Inside the with blocks, this means PieceArt or GamePieces, not the draw scope.
            val scope = this
            // Fall back to the built-in drawing when there is no set or the set has no art for this piece
            val used = set != null && with(PieceArt) {
                scope.drawSetPiece(set, type, white, Offset.Zero, scope.size.minDimension)
            }
            if (!used) with(GamePieces) { scope.drawPiece(type, white, Offset.Zero, scope.size.minDimension) }
        }
    }
    Canvas(modifier.size(size), draw)
}
