/*
 * Resets the shared from-menu flag to false when called from a coroutine.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState

private suspend fun closeFromMenu(fromMenu: MutableState<Boolean>) {
	fromMenu.value = false
}
