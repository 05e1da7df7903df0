/*
 * Ends a drag: calls onClose only when the offset exceeds 120, then resets it to zero.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableFloatState

private fun releaseDrag(onClose: () -> Unit, dragged: MutableFloatState) {
    if (dragged.floatValue > 120f) onClose()
    dragged.floatValue = 0f
}
