/*
 * Runs the double-tap zoom animation: animateZoom gets the current scale and the target, and each
 * value its callback receives goes to zoomTo as the new scale.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope

import com.zenmerex.app.ui.common.animateZoom

suspend fun zoomableImageAnimateZoom(
    target: Float,
    scale: MutableFloatState,
    scope: PointerInputScope,
    offset: Offset,
    onZoom: (Boolean) -> Unit,
    offsetState: MutableState<Offset>,
    turn: Int,
    bitmap: ImageBitmap,
) = animateZoom(scale.floatValue, target) {
    // The offset passed in is the tap point, so the zoom is anchored there, and the pointer
    // scope's size is the layout size.
    zoomTo(onZoom, offsetState, scale, turn, bitmap, scope.size, it, offset)
}
