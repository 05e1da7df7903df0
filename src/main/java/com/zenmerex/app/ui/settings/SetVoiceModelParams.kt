package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTts
import kotlinx.serialization.json.JsonObject

/** Сохранить пользовательские параметры модели. */
internal suspend fun setVoiceModelParams(
    tts: MachineTts,
    client: HappierClient,
    machineId: String,
    model: String,
    params: JsonObject,
): MachineTts.Status? = tts.setModelParams(client, machineId, model, params)
