/*
 * When invoked, hands the held near-top state to backAtTheTop and suspends until that call
 * returns.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private class OlderPagesTopWatcher(private val nearTop: State<Boolean>) {
	suspend operator fun invoke(scope: CoroutineScope) {
		backAtTheTop(nearTop)
	}
}
