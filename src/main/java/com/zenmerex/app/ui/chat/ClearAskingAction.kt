/*
 * Callback that resets askingState to null, so no item stays marked as asked about.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

class ClearAskingAction(private val askingState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        askingState.value = null
    }
}
