/*
 * Fetches the TTS and STT status of every active machine concurrently and returns them keyed by
 * machine id.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.voice.MachineStt
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.core.voice.SpeechNodeFinder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun activeSpeechStatuses(
    machines: List<MachineInfo>,
    finder: SpeechNodeFinder,
): Map<String, Pair<MachineTts.Status?, MachineStt.Status?>> = coroutineScope {
    // Inactive machines are skipped and each active one gets its own async call; toMap keeps the
    // last pair if two machines share an id.
    machines.filter { it.active }.map { async { speechStatusesOfMachine(it, finder) } }
        .awaitAll().toMap()
}
