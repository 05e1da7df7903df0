/*
 * Saves whether a tool uses its own copy, then waits until the machine's calls reflect it and
 * bumps a counter so the panel re-reads. Any other failure sets an error text instead.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

import java.util.concurrent.CancellationException

/**
 * Saves which of the tool's copies is used, then waits until the machine's calls
 * confirm the choice before asking the panel to re-read.
 */
internal suspend fun saveCopyChoice(
    client: HappierClient,
    tool: AgentTools.Tool,
    own: Boolean,
    info: MachineInfo,
    again: MutableIntState,
    copyChoiceError: MutableState<String?>
) {
    try {
        AgentTools.chooseOwnCopy(client, tool.id, own)
        val calls = AgentInstall.calls(client, info.id)
        // If this wait throws, the counter is not bumped.
        AgentTools.awaitCopyChoice(calls, tool.id, own)
        again.intValue++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLog.w("MachineAgents", "${tool.id}: the choice of the copy was not saved", e)
        copyChoiceError.value = "Не удалось сохранить выбор копии: ${ErrorText.of(e, "нет связи")}"
    }
}
