/*
 * Watches wheel events for as long as the coroutine runs and zooms the viewport around the cursor.
 * It consumes each scroll so that later passes skip it.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

import kotlin.math.exp
import kotlin.ranges.coerceIn

/** Колесо мыши: масштаб вокруг курсора, обрабатывается на проходе Initial. */
internal suspend fun AwaitPointerEventScope.avatarCropPreviewZoomScroll(viewport: AvatarCropViewport) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        val anchor = event.changes.firstOrNull()?.position ?: continue
        val dy = event.changes.sumOf { it.scrollDelta.y.toDouble() }.toFloat()
        viewport.zoomStart(anchor)
        // The factor is exp(-0.15·dy), clamped to 0.2–5. For example, dy=1 gives about 0.86 and
        // zooms out, while dy=-1 gives about 1.16.
        viewport.zoom(
            exp(-dy * 0.15f).coerceIn(0.2f, 5.0f),
            anchor,
        )
        event.changes.forEach { it.consume() }
    }
}
