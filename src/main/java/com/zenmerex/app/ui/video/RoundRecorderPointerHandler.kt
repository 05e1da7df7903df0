/*
 * A pointer handler that waits for events forever and consumes every change, so handlers that
 * check consumption ignore them.
 */
package com.zenmerex.app.ui.video

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 吞掉所有 pointer 事件：每個 change 都標 consumed。 */
internal object RoundRecorderPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop ends only when the pointer input coroutine is cancelled.
            while (true) { val e = awaitPointerEvent(); e.changes.forEach { it.consume() } }
        }
    }
}
