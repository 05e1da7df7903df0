/*
 * Deletes one remote file-system entry through HappierClient as a suspend block with a
 * CoroutineScope receiver, reporting the outcome through Compose state.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

internal class DeleteEntryTask(
    private val client: HappierClient,
    private val mid: String,
    private val entry: HappierClient.FsEntry,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The entry's isDir flag is sent with its path; success only increments reload, failure
        // only sets error, and neither state is cleared beforehand.
        runCatching { client.fsDelete(mid, entry.path, entry.isDir) }
            .onSuccess { reload.intValue++ }
            .onFailure { e -> error.value = "Не удалось удалить: ${ErrorText.of(e)}" }
    }
}
