/*
 * Wraps the load-more call as a function object, so a caller can pass it where a () -> Unit is
 * expected.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/** Подтянуть следующую порцию ленты. */
internal class EngramLoadMoreAction(
    private val scope: CoroutineScope,
    private val next: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
    private val client: HappierClient?,
    private val spot: ConnectomeSpot,
    private val id: String,
    private val more: MutableState<List<Connectome.Record>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call forwards the same captured state holders to loadMore, so every invocation reads
     * the current next and busy values.
     */
    override fun invoke() {
        loadMore(scope, next, busy, client, spot, id, more, error)
    }
}
