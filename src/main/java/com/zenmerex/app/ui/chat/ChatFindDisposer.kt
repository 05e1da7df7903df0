/*
 * Closes the given ChatFind when the owning Compose effect is disposed, so its lifetime follows
 * composition.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.core.sync.ChatFind

internal class ChatFindDisposer(
    private val find: ChatFind,
) : DisposableEffectResult {
    override fun dispose() {
        find.close()
    }
}
