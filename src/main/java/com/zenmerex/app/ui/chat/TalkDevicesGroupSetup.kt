package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Leva para a tela, de uma vez, as entradas, as saídas e a entrada do
 * sistema dos dispositivos escolhidos.
 */
fun TalkDeviceChoice.setupTalkDevicesGroup(
    inputs: MutableState<List<String>>,
    outputs: MutableState<List<String>>,
    systemInput: MutableState<String?>,
) {
    // Values are read from devices at call time and are not refreshed until this runs again.
    inputs.value = devices.inputs()
    outputs.value = devices.outputs()
    systemInput.value = devices.systemInput()
}
