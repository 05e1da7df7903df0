/*
 * Removes a voice model through the controller and returns the resulting status.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

private suspend fun removeVoiceModelCall(controller: ChatController, model: String): MachineTts.Status =
    controller.removeVoiceModel(model)
