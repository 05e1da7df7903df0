/*
 * Turns each value a flow emits into a one-step increase of a Compose int state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

class ReloadCollector(private val reload: MutableIntState) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        reload.intValue = reload.intValue + 1
    }
}
