package com.zenmerex.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.voice.MachineVoices

/**
 * State of the My voice page: the machine it works against, that machine's voice status and
 * account, the last error and a reload counter.
 */
class MyVoiceState {
    /**
     * Each field is Compose state, so composables that read it recompose when it is assigned.
     */
    var machine: String? by mutableStateOf(null)
    var status: MachineVoices.Status? by mutableStateOf(null)
    var account: MachineVoices.Account? by mutableStateOf(null)
    var error: String? by mutableStateOf(null)
    /**
     * Only a change to this counter matters, not its value.
     */
    var reload by mutableStateOf(0)
}
