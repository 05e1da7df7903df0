package com.zenmerex.app.ui.assistants

/** Web access state of an assistant's host, with a setter to switch it. */
class AssistantBrowserState(
    val on: Boolean,
    val pending: Boolean,
    val where: String,
    val failed: String?,
    val set: (Boolean) -> Unit
)
