package com.zenmerex.app.ui.common

/**
 * A dialog button's role: its [kind] of styling, and whether it is a [text]-weight button.
 */
class DialogRole(
    val kind: ButtonKind,
    val text: Boolean = false,
)
