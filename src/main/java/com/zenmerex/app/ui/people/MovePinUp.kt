/*
 * Accessibility action that moves one pin a place earlier. Invoking it passes chatsPageSaveOrder
 * the list from Reorder.moved with target pinIndex - 1, along with the shared scope, client, error
 * and pinReset states.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Reorder
import com.zenmerex.app.ui.common.moved

import kotlinx.coroutines.CoroutineScope

internal class MovePinUp(
    private val orderedPins: List<String>,
    private val pinIndex: Int,
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val error: MutableState<String?>,
    private val pinReset: MutableIntState,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // PinHandleSemantics builds this only when pinIndex > 0, so the target index pinIndex - 1
        // is never below zero.
        chatsPageSaveOrder(
            scope,
            client,
            error,
            pinReset,
            Reorder.moved(orderedPins, pinIndex, pinIndex - 1),
        )
        return true
    }
}
