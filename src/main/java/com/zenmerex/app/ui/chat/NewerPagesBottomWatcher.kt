/*
 * When invoked, hands the held near-bottom state to backAtTheBottom and suspends until that call
 * returns.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private class NewerPagesBottomWatcher(private val nearBottom: State<Boolean>) {
	suspend operator fun invoke(scope: CoroutineScope) {
		backAtTheBottom(nearBottom)
	}
}
