package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.SessionMessageContents

/** The forward envelope of [item] from the chat titled [sourceTitle]; null, with the reason shown, when it can't be forwarded. */
internal fun forwardOf(messageContents: SessionMessageContents, sourceTitle: String, controller: ChatController, item: ChatItem): ForwardRef? =
    when (val out = messageContents.forward(listOf(item.key), sourceTitle)) {
        is ActionOutcome.Completed -> out.value
        is ActionOutcome.Failed -> null.also { controller.emit(out.reason.message) }
        is ActionOutcome.Unavailable -> null.also { controller.emit(out.reason.message) }
        else -> null
    }

/** Stages [ref] for the forward sheet; a message that can't be forwarded stages nothing. */
internal fun setForwardRef(forwarding: MutableState<ForwardRef?>, ref: ForwardRef?) {
    if (ref != null) forwarding.value = ref
}

internal fun chatScreenBodyForwardOf(messageContents: SessionMessageContents, sourceTitle: String, controller: ChatController, item: ChatItem) =
    forwardOf(messageContents, sourceTitle, controller, item)

internal fun chatScreenBodySetForwarding(forwarding: MutableState<ForwardRef?>, ref: ForwardRef?) = setForwardRef(forwarding, ref)
