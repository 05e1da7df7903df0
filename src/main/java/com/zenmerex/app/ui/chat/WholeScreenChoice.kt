/*
 * Bundles a Boolean on flag, a Boolean-taking setter callback and a WholeScreen.
 */
package com.zenmerex.app.ui.chat

class WholeScreenChoice(
    val on: Boolean,
    val set: (Boolean) -> Unit,
    val screen: WholeScreen,
)
