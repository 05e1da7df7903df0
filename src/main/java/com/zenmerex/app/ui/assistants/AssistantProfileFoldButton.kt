/*
 * Shows a compact text button and a fullscreen, zoomable view of an assistant face. The viewer
 * keeps zoom and pan as remembered state. Two pointer-input handlers, one for taps and one for
 * transform gestures, update that state. Both values then go to a four-argument AssistantFace
 * overload for drawing. Zoom stays between 1 and 5, and pan is reset to zero whenever zoom returns
 * to about 1.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.zoomedAbout

/**
 * Content padding is removed, but the button stays at least 48dp tall.
 */
@Composable
internal fun FoldButton(label: String, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier.heightIn(min = 48.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary),
    ) {
        AppText(label, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Fullscreen cover of the assistant's face: tap (while not zoomed) or system back closes it;
 * double-tap toggles zoom; pinch/pan zooms and moves the image.
 */
@Composable
private fun AssistantFace(name: String, pack: String, onClose: () -> Unit) {
    // Zoom 1 is the unzoomed state. The checks below treat anything up to 1.01 as unzoomed, which
    // absorbs float drift from multiplied pinch factors.
    var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }

    BackHandler { onClose() }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                // A single tap closes the viewer only when unzoomed; while zoomed it does nothing.
                detectTapGestures(
                    onTap = { if (zoom > 1.01f) Unit else onClose() },
                    onDoubleTap = { tapPoint ->
                        val center = Offset(size.width / 2f, size.height / 2f)
                        if (zoom > 1.01f) {
                            zoom = 1f
                            pan = Offset.Zero
                        } else {
                            // Double-tap jumps to a fixed 2.6x, passing the tap point relative to
                            // the viewport center as both the from and to positions.
                            zoom = 2.6f
                            pan = zoomedAbout(pan, tapPoint - center, tapPoint - center, 2.6f)
                        }
                    },
                )
            }
            .pointerInput(Unit) {
                detectTransformGestures { centroid, panChange, gestureZoom, _ ->
                    val viewportCenter = Offset(size.width / 2f, size.height / 2f)
                    val prevZoom = zoom
                    // The new zoom multiplies the previous one and then clamps, so a 1.5x pinch at
                    // zoom 4 gives 6, which becomes 5.
                    val newZoom = (prevZoom * gestureZoom).coerceIn(1f, 5f)
                    val newPan =
                        if (newZoom <= 1.01f) {
                            Offset.Zero
                        } else {
                            // The from position is where the centroid was before this event's
                            // movement, and to is where it is now, both relative to the center.
                            // The factor k uses the clamped zoom, so going from 2 to 2.5 gives k =
                            // 1.25.
                            zoomedAbout(
                                origin = pan,
                                from = (centroid - panChange) - viewportCenter,
                                to = centroid - viewportCenter,
                                k = newZoom / prevZoom,
                            )
                        }
                    pan = newPan
                    zoom = newZoom
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        AssistantFace(name, pack, zoom, pan)
    }
}
