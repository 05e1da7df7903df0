package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

/** Шаг назад по стеку страниц. */
internal class BackAction(private val stack: MutableState<List<PeoplePage>>) : () -> Unit {
    /**
     * Usable directly as a () -> Unit click handler; stack handling lives in back().
     */
    override fun invoke() = back(stack)
}
