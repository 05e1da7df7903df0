/*
 * Function object that passes a chosen space to selectSpace, along with the space and screen
 * states it holds.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState

internal class SpaceSelectAction(private val space: MutableState<Space>, private val screen: MutableState<Screen>) :
    (Space) -> Unit {
    override fun invoke(value: Space) {
        selectSpace(space, screen, value)
    }
}
