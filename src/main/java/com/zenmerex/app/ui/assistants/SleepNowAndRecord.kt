/*
 * Asks the client to start sleep for the assistant's session on the given machine. It maps each
 * outcome to a user-facing line and publishes that line paired with before.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.NightLog
import com.zenmerex.app.core.assistants.sleepAssistantNow
import com.zenmerex.app.core.sync.HappierClient

/**
 * Тап «Уснуть сейчас»: просит сон для сессии ассистента и записывает исход
 * в [sleepNowSaid] вместе с [before].
 */
internal suspend fun sleepNowAndRecord(
    before: String,
    client: HappierClient,
    machineId: String,
    assistant: Assistants.Assistant,
    sleepNowSaid: MutableState<Pair<String, String>?>,
    sleepNowAsking: MutableState<Boolean>,
) {
    val text = when (val r = client.sleepAssistantNow(machineId, assistant.session.id)) {
        NightLog.SleepNow.Started ->
            "Сон идёт: память разбирается, чат работает как обычно"
        NightLog.SleepNow.Running -> "Сон уже идёт"
        NightLog.SleepNow.AlreadySlept ->
            "Этой ночью сон уже был — следующий будет ночью"
        is NightLog.SleepNow.Failed -> "Не получилось: ${r.text}"
    }
    sleepNowSaid.value = before to text
    // Cleared only after the result is stored. If the client call throws, neither state is changed
    // and asking stays as it was.
    sleepNowAsking.value = false
}
