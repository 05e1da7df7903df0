package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.TalkDevices

/** The talk page's device picker: the available devices, the current input
 *  and output choices, and the setters for them. */
class TalkDeviceChoice(
    val devices: TalkDevices,
    val input: String?,
    val output: String?,
    val setInput: (String?) -> Unit,
    val setOutput: (String?) -> Unit,
)
