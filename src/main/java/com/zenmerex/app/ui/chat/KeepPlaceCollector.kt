/*
 * Stores each emitted pair in slot 0 of the shared array, so the array keeps only the latest
 * value.
 */
package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

private class KeepPlaceCollector<T>(private val place: Array<Pair<Any?, Int>>) : FlowCollector<Pair<Any?, Int>> {
	override suspend fun emit(v: Pair<Any?, Int>) {
		place[0] = v
	}
}
