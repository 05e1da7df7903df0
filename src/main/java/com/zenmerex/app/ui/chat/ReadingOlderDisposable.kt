package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.core.sync.HappierClient

class ReadingOlderDisposable(private val client: HappierClient, private val token: Any) : DisposableEffectResult {
	/**
	 * Called when the effect leaves composition or its keys change.
	 */
	override fun dispose() {
		// Leaving the screen ends the "reading old messages" state.
		this.client.readingOlder(this.token, null)
	}
}
