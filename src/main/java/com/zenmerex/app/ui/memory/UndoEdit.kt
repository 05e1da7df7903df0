/*
 * Sends an undo edit for the done item, and on success clears it and bumps the round counter; on
 * failure it shows an error message.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun undoEdit(
    client: HappierClient,
    machineId: String,
    key: String,
    d: Done,
    doneState: MutableState<Done?>,
    roundState: MutableIntState,
    errorState: MutableState<String?>,
) {
    // A Connectome.Failed error keeps its own message, and any other error goes through ErrorText
    // with a fallback text.
    runCatching { Connectome.edit(client, machineId, key, "undo", d.id) }.fold(
        onSuccess = {
            doneState.value = null
            roundState.intValue = roundState.intValue + 1
        },
        onFailure = {
            errorState.value = (it as? Connectome.Failed)?.message
                ?: ErrorText.of(it, "не отменилось")
        },
    )
}
