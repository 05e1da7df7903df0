/*
 * Passes each emitted pair of a long range and an at-bottom flag to the client's readingOlder,
 * together with the token and chat given at construction.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.flow.FlowCollector

import kotlin.ranges.LongRange

private class ReadingOlderCollector<T>(
	private val client: HappierClient,
	private val token: Any,
	private val chat: String
) : FlowCollector<Pair<LongRange, Boolean>> {
	override suspend fun emit(value: Pair<LongRange, Boolean>) {
		val (range, atBottom) = value
		this.client.readingOlder(this.token, this.chat, range, atBottom)
	}
}
