/*
 * Sets the active voice model through the controller and returns its status.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

private suspend fun setVoiceModelCall(controller: ChatController, model: String): MachineTts.Status =
    controller.setVoiceModel(model)
