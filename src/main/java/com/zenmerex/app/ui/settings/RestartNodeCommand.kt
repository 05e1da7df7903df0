package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.PlatformInfo

/**
 * Sends the restart command to the node of [m], reporting progress through [status].
 * Stores the outcome in [result] (false when the command could not be delivered,
 * with the error text in [status]) and then clears [busy].
 */
internal suspend fun restartNodeCommand(
    client: HappierClient,
    m: MachineInfo,
    status: MutableState<String?>,
    result: MutableState<Boolean?>,
    busy: MutableState<Boolean>,
) {
    // Any Throwable becomes false with its text in status, so busy is cleared even when delivery
    // or the progress callback fails.
    val ok =
        try {
            client.restartNode(m.id, "телефон ${PlatformInfo.model}") {
                status.value = it
            }
        } catch (e: Throwable) {
            status.value = ErrorText.of(e, "Не удалось передать команду")
            false
        }
    // Result is written before busy clears, so busy reading false always comes with an outcome.
    result.value = ok
    busy.value = false
}
