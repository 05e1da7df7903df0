/*
 * Renames a remote entry inside its current folder through HappierClient, as a suspend block with
 * a CoroutineScope receiver, then increments reload or sets error.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

internal class RenameEntryTask(
    private val client: HappierClient,
    private val mid: String,
    private val entry: HappierClient.FsEntry,
    private val name: String,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // If RemotePath.parent yields null, the entry's own path becomes the base that name is
            // joined onto.
            val parent = RemotePath.parent(entry.path) ?: entry.path
            // Path building sits inside runCatching, so an exception from it lands in error just
            // like a failed rename.
            client.fsRename(mid, entry.path, RemotePath.join(parent, name))
        }.onSuccess { reload.intValue++ }
            .onFailure { e -> error.value = "Не удалось переименовать: ${ErrorText.of(e)}" }
    }
}
