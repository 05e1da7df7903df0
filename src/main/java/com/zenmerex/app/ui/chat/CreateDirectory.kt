package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.RemoteEntryFilesLast
import kotlinx.coroutines.CancellationException

/**
 * Makes the folder [path] on [machineId] and opens it in the folder browser: [browsing] moves there and
 * [entries] lists what it holds. A failure leaves the browser where it was and goes to [error].
 */
suspend fun HappierClient.createDirectory(
    machineId: String,
    path: String,
    browsing: MutableState<String>,
    entries: MutableState<List<HappierClient.RemoteEntry>>,
    error: MutableState<String?>,
) {
    try {
        createDirectory(machineId, path)
        val listed = fsList(machineId, path).map { HappierClient.RemoteEntry(it.name, it.path, it.isDir) }
        browsing.value = path
        entries.value = listed.sortedWith(RemoteEntryFilesLast())
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = ErrorText.of(e, "Не удалось создать папку")
    }
}
