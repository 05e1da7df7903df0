package com.zenmerex.app.ui.games

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler for [EndOverlay]'s inner Box. */
object EndOverlayIgnoreTap : PointerInputEventHandler {
            /**
             * Installed on purpose: even an empty onTap still consumes the press.
             */
            override suspend fun PointerInputScope.invoke() {
                detectTapGestures(onTap = {}) // swallow taps so they don't reach the dismiss scrim
            }
        }
