/*
 * Asks HappierClient to flip one session's pin state.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

// Toggles the session's pin; failures are ignored.
internal class SetPinnedTask(
    private val client: HappierClient,
    private val info: SessionInfo,
    private val pins: State<Map<String, Long>>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The new value is read from pins when the task runs: an id present in the map is sent as
        // false, an absent one as true.
        runCatching { client.setPinned(info.id, !pins.value.containsKey(info.id)) }
    }
}
