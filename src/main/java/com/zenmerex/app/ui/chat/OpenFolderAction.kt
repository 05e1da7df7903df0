/*
 * Click callback that opens the captured folder by writing entry.path into pathState.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient

class OpenFolderAction(
    private val entry: HappierClient.RemoteEntry,
    private val pathState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pathState.value = entry.path
    }
}
