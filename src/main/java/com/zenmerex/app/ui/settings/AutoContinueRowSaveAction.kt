/*
 * Sends the auto-continue-after-limit toggle through the client, puts error text into failed if
 * the call throws, then clears pending.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Save auto-continue-after-limit toggle, mapping failure to text. */
class AutoContinueRowSaveAction(
    private val client: HappierClient,
    private val on: Boolean,
    private val failed: MutableState<String?>,
    private val pending: MutableState<Boolean?>,
) {
    suspend operator fun invoke() {
        runCatching { client.setAutoContinueAfterLimit(on) }
            .onFailure { failed.value = ErrorText.of(it, "нет связи с сервером") }
        // Runs after both outcomes because runCatching absorbs the exception.
        pending.value = null
    }
}
