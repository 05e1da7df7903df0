/*
 * Bundles what asking to forget messages after one chat item needs into a no-argument callback, so
 * a row needs only this object.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

/** Wires the row's forget-after action for [item]. */
private class ForgetAfterAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val session: SessionInfo,
    private val forgetting: MutableState<ChatForget.Ask?>,
) : () -> Unit {
    /**
     * The state object itself is passed, not its value, so the helper can read or replace the
     * pending ask.
     */
    override fun invoke() = chatScreenBodyAskForgetAfter(items, forgetAuthor, session, forgetting, item)
}
