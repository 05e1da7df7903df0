/*
 * Runs one GeneratedImageUpdatesCollector per context inside a fresh flow and forwards what it
 * emits; every collector shares the same previousScope ref, so the dedupe check compares against
 * the context of the last emission.
 */
package com.zenmerex.app.core.sync

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlin.jvm.internal.Ref

/** Switches on the session context: a new context cancels the old poll loop. */
internal class GeneratedImageUpdatesFlatMap(
    private val previousScope: Ref.ObjectRef<List<Any?>?>,
    private val client: HappierClient,
    private val sessionId: String,
) : suspend (FlowCollector<List<HappierClient.FsEntry>>, Any?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<HappierClient.FsEntry>>,
        items: Any?,
    ) {
        // A null context, returned when the session is missing, passes through unchanged.
        val keys = items as List<*>?
        collector.emitAll(
            flow<List<HappierClient.FsEntry>> {
                    // emitAll suspends until the poll loop ends or is cancelled.
                    GeneratedImageUpdatesCollector(keys, previousScope, client, sessionId)(this)
                },
        )
    }
}
