/*
 * Sends an undo for one feed entry and reports the result through Compose state holders. On
 * success it calls onUndone and bumps round; on failure it fills error. In both cases it clears
 * busy.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Откатить запись ленты — `undo`. */
internal suspend fun undoEdit(
    client: HappierClient,
    spot: ConnectomeSpot,
    edit: Connectome.Edit,
    onUndone: () -> Unit,
    round: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<String?>,
) {
    runCatching {
        Connectome.edit(client, spot.machineId, spot.key, "undo", target = edit.id)
    }.onSuccess {
        onUndone()
        round.intValue = round.intValue + 1
    }.onFailure {
        // A Connectome.Failed message is shown as is. Any other throwable goes through
        // ErrorText.of with the fallback text.
        error.value = ((it as? Connectome.Failed)?.message) ?: ErrorText.of(it, "не отменилось")
    }
    busy.value = null
}
