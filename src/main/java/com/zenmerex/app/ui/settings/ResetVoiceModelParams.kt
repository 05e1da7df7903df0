package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTts

/** Сбросить параметры модели. */
internal suspend fun resetVoiceModelParams(
    tts: MachineTts,
    client: HappierClient,
    machineId: String,
    model: String,
): MachineTts.Status? = tts.setModelParams(client, machineId, model, null, true)
