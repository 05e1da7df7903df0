package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Re-checks the overlay permission once a second. */
suspend fun pollOverlayAllowed(platform: ChatPlatform, allowed: MutableState<Boolean>) {
    // Runs until the calling coroutine is cancelled; the first check comes one second after start.
    while (true) {
        delay(1_000)
        allowed.value = platform.overlayAllowed() != false
    }
}
