/*
 * When the owning Compose effect is disposed, this closes the search engine held by the given
 * ChatSearchUi.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.ui.chat.ChatSearchUi

class ChatSearchDispose(
    private val chatSearch: ChatSearchUi,
) : DisposableEffectResult {
    override fun dispose() = chatSearch.engine.close()
}
