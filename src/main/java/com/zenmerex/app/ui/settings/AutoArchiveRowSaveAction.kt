/*
 * Saves the auto-archive hours to account settings through the client, writes error text into
 * failed if the update throws, then clears pending.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AutoArchive
import com.zenmerex.app.core.sync.HappierClient

/** Save auto-archive hours, mapping failure to text. */
class AutoArchiveRowSaveAction(
    private val client: HappierClient,
    private val hours: Int,
    private val failed: MutableState<String?>,
    private val pending: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        runCatching { client.updateAccountSettings { AutoArchive.withHours(it, hours) } }
            .onFailure { failed.value = ErrorText.of(it, "нет связи с сервером") }
        // Reached on success and failure alike, since runCatching keeps the exception from
        // skipping this line.
        pending.value = null
    }
}
