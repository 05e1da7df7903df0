package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry

/** Asks the machine to put the memory graph to sleep right away. Every failure comes back as
 *  [NightLog.SleepNow.Failed]; a machine whose ZenmeRex lacks the call gets a hint to update it. */
suspend fun HappierClient.sleepAssistantNow(machineId: String, sessionId: String): NightLog.SleepNow =
    runCatching {
        // The call waits up to 30,000 ms; anything thrown inside runCatching comes back as Failed
        // instead of propagating.
        NightLog.sleepNowOf(
            machineRpc(machineId, "zenmerex.memory.sleep", jsonOf("sessionId" to sessionId), 30_000L)
        )
    }.getOrElse { e ->
        if (MachineRetry.lacks(e)) {
            NightLog.SleepNow.Failed("на компьютере старая версия ZenmeRex: усыпить по кнопке можно после её обновления")
        } else {
            NightLog.SleepNow.Failed(ErrorText.of(e, "компьютер не ответил"))
        }
    }
