package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.voice.MachineStt
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.core.voice.SpeechNodeFinder

/** Текущие выборы + доступность TTS/STT одной машины — сначала TTS, затем STT.
 *  Ошибка одного запроса не рушит другой. */
suspend fun speechStatusesOfMachine(
    m: MachineInfo,
    finder: SpeechNodeFinder,
): Pair<String, Pair<MachineTts.Status?, MachineStt.Status?>> {
    val id = m.id
    // Each query is wrapped separately, so a failed TTS query becomes null without skipping the
    // STT query.
    val tts = runCatching { finder.ttsStatus(m.id, fresh = true) }.getOrNull()
    val stt = runCatching { finder.sttStatus(m.id, fresh = true) }.getOrNull()
    return id to (tts to stt)
}
