package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Scans the thread's generated images; on failure falls back to the last stored list. */
internal class GeneratedImagesFlightFetch(
    private val client: HappierClient,
    private val mid: String,
    private val home: String,
    private val thread: String,
    private val key: String,
    private val generation: Long,
) : suspend (CoroutineScope) -> List<HappierClient.FsEntry> {
    override suspend fun invoke(scope: CoroutineScope): List<HappierClient.FsEntry> =
        try {
            val fresh =
                client
                    .fsList(mid, "$home/.codex/generated_images/$thread")
                    .filter { !it.isDir && MediaRefs.kind(it.name) == FileKind.Image }
                    .sortedWith(FsEntryModifiedComparator())
            // A stored list from a newer generation is kept; otherwise this one replaces it.
            client.generatedImageLists.compute(key) { _, cur ->
                if (cur != null && cur.generation > generation) {
                    cur
                } else {
                    HappierClient.GeneratedImageList(generation, fresh)
                }
            }
            // The caller gets this scan even when a newer generation's stored list was kept.
            fresh
        } catch (e: CancellationException) {
            // Rethrown so cancellation isn't caught below and turned into a fallback list.
            throw e
        } catch (e: Exception) {
            // The stored list may come from another generation; with nothing stored the result is
            // empty.
            client.generatedImageLists[key]?.files ?: emptyList()
        }
}
