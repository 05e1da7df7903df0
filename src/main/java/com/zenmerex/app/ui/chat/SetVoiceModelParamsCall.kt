/*
 * Calls setVoiceModelParams with null params and true as its third argument, returning the status.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

private suspend fun setVoiceModelParamsCall(controller: ChatController, model: String): MachineTts.Status = controller.setVoiceModelParams(model, null, true)
