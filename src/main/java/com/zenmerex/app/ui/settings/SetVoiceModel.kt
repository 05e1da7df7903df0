package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTts

/** Переключить активную модель голоса на машине. */
internal suspend fun setVoiceModel(tts: MachineTts, client: HappierClient, machineId: String, model: String): MachineTts.Status? =
    tts.setModel(client, machineId, model)
