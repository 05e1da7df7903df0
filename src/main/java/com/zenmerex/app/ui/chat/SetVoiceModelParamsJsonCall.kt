/*
 * Sends a JSON object of model parameters to the controller and returns the resulting status.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

import kotlinx.serialization.json.JsonObject

private suspend fun setVoiceModelParamsJsonCall(
    controller: ChatController,
    model: String,
    params: JsonObject,
): MachineTts.Status = controller.setVoiceModelParams(model, params)
