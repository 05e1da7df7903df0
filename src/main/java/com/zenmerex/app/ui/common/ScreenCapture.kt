package com.zenmerex.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Keeps the graphics layers that are drawn on screen and composes a snapshot of them on request.
 * Parts are grouped by their host; [take] only uses the parts of the given host.
 */
object ScreenCapture {

    var on by mutableStateOf(false)

    /**
     * One registered layer. [host] identifies the screen the part belongs to; overlay parts are
     * drawn on top of the largest non-overlay part.
     */
    class Part(
        val layer: GraphicsLayer,
        val overlay: Boolean,
        val host: Any?,
    ) {
        /** Registration order, used to stack overlays. */
        var order: Long = 0

        // Origin and size are read in take without the lock, so writes from other threads must be
        // visible.
        @Volatile
        var origin: Offset = Offset.Zero

        @Volatile
        var size: IntSize = IntSize.Zero
    }

    private var counter: Long = 0

    private val lock = Any()

    private val parts = LinkedHashMap<Any, Part>()

    internal fun add(key: Any, part: Part) {
        synchronized(lock) {
            // The order only increases. Re-adding a key replaces its part and gives it a newer
            // order.
            counter += 1
            part.order = counter
            parts[key] = part
        }
    }

    internal fun remove(key: Any) {
        synchronized(lock) { parts.remove(key) }
    }

    /**
     * Renders the largest non-overlay part of [host], scaled so its long side is at most [maxSide],
     * or returns null when there is no such part with a non-empty size yet.
     */
    suspend fun take(host: Any?, maxSide: Int = MAX_SIDE): ImageBitmap? = withContext(Dispatchers.Main) {
        // Parts are copied under the lock, so rendering runs outside it and add or remove calls do
        // not disturb the iteration.
        val live = synchronized(lock) {
            parts.values.filter { it.host === host && it.size.width > 0 && it.size.height > 0 }
        }
        // Area is computed in Long so that width times height cannot overflow Int.
        val ensure = live
            .filter { !it.overlay }
            .maxByOrNull { it.size.width.toLong() * it.size.height.toLong() }
            ?: return@withContext null
        val frame = ensure.layer.toImageBitmap().drawable()
        // Scale is capped at 1, so a small frame is never enlarged. For example, 2880x1620 with
        // maxSide 1440 gives 0.5, which is 1440x810.
        val scale = minOf(
            1f,
            maxSide / max(frame.width, frame.height).toFloat(),
        )
        // Rounding a very thin frame can give 0, and a bitmap needs at least 1 pixel per side.
        val outW = (frame.width * scale).roundToInt().coerceAtLeast(1)
        val outH = (frame.height * scale).roundToInt().coerceAtLeast(1)

        // Base frame, scaled down to the output size.
        val pane = ImageBitmap(outW, outH)
        val canvas = Canvas(pane)
        val paint = Paint()
        canvas.drawImageRect(
            image = frame,
            dstSize = IntSize(outW, outH),
            paint = paint,
        )

        // Overlays go over a dimmed base, oldest first, placed relative to the base's origin;
        // one that fails to render is skipped.
        val ensureAll = live
            .filter { it.overlay }
            .sortedBy { it.order }
        // The base is dimmed whenever overlays exist, even if every one of them then fails to
        // render.
        if (ensureAll.isNotEmpty()) {
            canvas.drawRect(
                Rect(0f, 0f, pane.width.toFloat(), pane.height.toFloat()),
                Paint().apply { color = Color.Black.copy(alpha = 0.32f) },
            )
        }
        ensureAll.forEach { overlay ->
            val layerFrame = runCatching {
                overlay.layer.toImageBitmap().drawable()
            }.getOrNull() ?: return@forEach
            // Overlay origins are shifted by the base origin and then scaled. For example, an
            // overlay at x=300 over a base at x=100 with scale 0.5 gives dx=100.
            val dx = ((overlay.origin.x - ensure.origin.x) * scale).roundToInt()
            val dy = ((overlay.origin.y - ensure.origin.y) * scale).roundToInt()
            canvas.drawImageRect(
                image = layerFrame,
                dstOffset = IntOffset(dx, dy),
                dstSize = IntSize(
                    (layerFrame.width * scale).roundToInt().coerceAtLeast(1),
                    (layerFrame.height * scale).roundToInt().coerceAtLeast(1),
                ),
                paint = paint,
            )
        }
        pane
    }

    /** Default limit for the long side of the captured image, in pixels. */
    const val MAX_SIDE: Int = 1440
}
