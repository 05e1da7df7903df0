package com.zenmerex.app.ui.onboarding

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Глотает все касания по демо-снимку, чтобы они не доходили до содержимого. */
internal val DemoShotPointerHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Loops until the pointer input coroutine is cancelled, consuming every change.
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
