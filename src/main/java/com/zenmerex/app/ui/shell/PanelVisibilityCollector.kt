package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Mirrors each emitted panel visibility into the shell's state.
class PanelVisibilityCollector(private val panelVisible: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(visible: Boolean) {
        // Writing snapshot state makes every reader of panelVisible recompose.
        panelVisible.value = visible
    }
}
