/*
 * When the effect is disposed, sets the floor's bottom back to NaN.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

private class FloorResetEffect(private val floor: FieldFloor) : DisposableEffectResult {
    override fun dispose() {
        floor.bottom = Float.NaN
    }
}
