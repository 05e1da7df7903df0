/*
 * Handles taps on the image. A double tap animates between fit scale and 2.5×, anchored at the tap
 * point, in a job kept in tapZoom. A single tap works out the image's drawn rectangle from its
 * fitted size, scale and pan offset. It then decides whether the outside callback or the bars
 * toggle should run.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ZoomableImageTapHandler(
    private val scope: CoroutineScope,
    private val scale: MutableFloatState,
    private val tapZoom: MutableState<Job?>,
    private val onZoom: (Boolean) -> Unit,
    private val offsetState: MutableState<Offset>,
    private val turn: Int,
    private val bitmap: ImageBitmap,
    private val bars: ViewerBars?,
    private val outside: State<(() -> Unit)?>,
) : PointerInputEventHandler {
    /**
     * Example for onTap: in a 1000×800 view with a fitted size of 1000×500, scale 1 and no offset,
     * the image spans y 150 to 650, so a tap at y 100 is outside.
     */
    override suspend fun PointerInputScope.invoke() {
        // Kept because inside scope.launch, this is the CoroutineScope, while the animation needs
        // the pointer scope for its size.
        val pointerScope = this
        // On a double tap at scale 1.3 the image animates back to 1; at scale 1 it goes to 2.5.
        detectTapGestures(
            onDoubleTap = { tapPos ->
                val target = if (scale.floatValue > 1f) 1f else 2.5f
                tapZoom.value?.cancel()
                tapZoom.value = scope.launch {
                    // The job is stored in tapZoom so the gesture and wheel handlers can cancel
                    // it. The previous job was cancelled first so two animations do not both write
                    // scale.
                    zoomableImageAnimateZoom(
                        target, scale, pointerScope, tapPos, onZoom, offsetState, turn, bitmap
                    )
                }
            },
            onTap = { tapPos ->
                val size = pointerScope.size
                val fit = zoomableImageFitted(turn, bitmap, size)
                val drawW = fit.width * scale.floatValue
                val drawH = fit.height * scale.floatValue
                val left = (size.width - drawW) / 2f + offsetState.value.x
                val top = (size.height - drawH) / 2f + offsetState.value.y
                val insideImage = tapPos.x in left..(left + drawW) && tapPos.y in top..(top + drawH)
                val dismiss = outside.value
                if (dismiss != null && !insideImage) {
                    // A tap on empty space around the image runs the outside
                    // callback; any other tap toggles the bars.
                    dismiss()
                } else {
                    // When bars is null, the tap does nothing here.
                    bars?.toggle()
                }
            },
        )
    }
}
