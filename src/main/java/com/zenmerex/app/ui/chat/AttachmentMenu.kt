package com.zenmerex.app.ui.chat

/**
 * react is null unless an implementation overrides it, so callers must check before invoking.
 */
interface AttachmentMenu {
    /** Prepare the menu for [actions] ahead of [open]. */
    fun prepare(actions: List<MessageAction>)

    /** Open the menu with [actions]. */
    fun open(actions: List<MessageAction>)

    /** Optional extra action; none by default. */
    val react: (() -> Unit)? get() = null
}
