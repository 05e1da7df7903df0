/*
 * Records whether the keyboard inset is currently under 40 dp, overwriting any earlier value.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private fun chatKeyboardAreaImeWasLow(ime: Dp, imeWasLow: MutableState<Boolean>) {
    imeWasLow.value = ime < 40.dp
}
