/*
 * Calls onPick with the machine id, read from machineIdState at click time, and entry.path. It
 * does nothing while that id is null.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient

class PickFolderAction(
    private val machineIdState: MutableState<String?>,
    private val onPick: (String, String) -> Unit,
    private val entry: HappierClient.RemoteEntry,
) : () -> Unit {
    override fun invoke() {
        val mid = machineIdState.value
        if (mid != null) onPick(mid, entry.path)
    }
}
