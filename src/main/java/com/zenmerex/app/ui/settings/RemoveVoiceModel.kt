package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTts

/** Удалить модель голоса с машины. */
internal suspend fun removeVoiceModel(tts: MachineTts, client: HappierClient, machineId: String, model: String): MachineTts.Status? =
    tts.removeModel(client, machineId, model)
