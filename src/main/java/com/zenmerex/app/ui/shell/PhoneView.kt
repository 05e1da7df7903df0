package com.zenmerex.app.ui.shell

/** A view in the phone navigation stack. */
internal data class PhoneView(
    val depth: Depth,
    val space: Space,
    val screen: Screen,
    val chat: String?,
    val back: Boolean = false,
)
