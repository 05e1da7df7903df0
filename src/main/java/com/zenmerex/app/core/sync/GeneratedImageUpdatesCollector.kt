package com.zenmerex.app.core.sync

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Per-emission collector: dedupes the context, then polls (live while working), emitting each refresh. */
internal class GeneratedImageUpdatesCollector(
    private val items: List<Any?>?,
    private val previousScope: Ref.ObjectRef<List<Any?>?>,
    private val client: HappierClient,
    private val sessionId: String,
) : suspend (FlowCollector<List<HappierClient.FsEntry>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<HappierClient.FsEntry>>) {
        // A context change first emits an empty list.
        val scope = items?.take(4)
        // A null list gives a null context. It counts as changed only against a different stored
        // value.
        if (scope != previousScope.element) {
            collector.emit(emptyList())
        }
        previousScope.element = scope
        // Short settle before the first scan.
        delay(300)
        // Poll while the session is working; one scan once idle.
        while (true) {
            // Each pass re-reads the shared session map rather than using the emitted values,
            // which may be stale by now.
            val working = client.sessions.value[sessionId]?.isWorking == true
            val files = client.generatedImages(sessionId, !working)
            collector.emit(files)
            // Checked again after the scan, so a session that went idle mid-scan stops now instead
            // of waiting three more seconds.
            val stillWorking = client.sessions.value[sessionId]?.isWorking == true
            if (!stillWorking) break
            delay(3_000)
        }
    }
}
