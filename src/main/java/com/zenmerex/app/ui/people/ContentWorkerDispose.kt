/*
 * When the owning Compose effect is disposed, this closes the message content worker, whatever its
 * type parameter.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.core.model.MessageContentWorker

class ContentWorkerDispose(
    private val contentWorker: MessageContentWorker<*>,
) : DisposableEffectResult {
    override fun dispose() = contentWorker.close()
}
