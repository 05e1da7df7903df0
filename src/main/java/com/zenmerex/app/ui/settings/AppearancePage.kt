package com.zenmerex.app.ui.settings

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Вызывает [action] по нажатию ПРАВОЙ кнопки мыши внутри текущей области.
 * Изменения указателя этого нажатия поглощаются.
 */
internal fun Modifier.onSecondaryClick(
    action: () -> Unit,
): Modifier = pointerInput(action) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // Only Press is matched, so moves and releases never fire action, and one press fires
            // it once.
            if (event.type == PointerEventType.Press &&
                event.buttons.isSecondaryPressed
            ) {
                // Consuming the changes keeps other pointer handlers in this area from also
                // reacting to the right-button press.
                event.changes.forEach { it.consume() }
                action()
            }
        }
    }
}
