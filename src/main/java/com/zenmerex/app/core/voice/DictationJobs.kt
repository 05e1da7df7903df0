package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Encoding of the dictation job list. An empty list is stored as no string at all.
 *
 * `decode` never throws: an unreadable blob yields no jobs.
 */
object DictationJobs {
    private val serializer: KSerializer<List<DictationJob>> = ListSerializer(DictationJob.serializer())

    fun decode(json: String?): List<DictationJob> =
        json?.let {
            // A blob that fails to parse yields null here, and so no jobs.
            runCatching { HJson.decodeFromString(serializer, it) }.getOrNull()
        } ?: emptyList()

    /**
     * Encoding an empty list as null makes "no jobs" and "no blob" the same stored state.
     */
    fun encode(jobs: List<DictationJob>): String? =
        if (jobs.isEmpty()) null else HJson.encodeToString(serializer, jobs)

    /** Backoff after a failed attempt: 3s, 6s, 12s, 24s, 48s, then capped at 60s. */
    fun retryDelayMs(tries: Int): Long =
        minOf(60_000L, 3_000L shl (tries - 1).coerceIn(0, 5))
}
