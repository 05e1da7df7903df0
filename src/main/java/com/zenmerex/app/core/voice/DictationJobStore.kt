package com.zenmerex.app.core.voice

/**
 * The dictation-job store for one account: a view over the single blob that
 * [load] reads and [save] writes.
 *
 * The class holds no state of its own; every method re-reads [load].
 */
class DictationJobStore(
    private val load: () -> String?,
    private val save: (blob: String?, consume: Pair<String, String>?) -> Boolean,
    val account: String,
) {
    private fun all(): List<DictationJob> = DictationJobs.decode(load())

    fun forChat(chat: String): List<DictationJob> = synchronized(this) {
        all().filter { it.account == account && it.chat == chat && !it.left }
            .sortedBy { it.createdAt }
    }

    /** Jobs of this account whose conversation was left. */
    fun left(): List<DictationJob> = synchronized(this) {
        all().filter { it.account == account && it.left }
    }

    operator fun get(id: String): DictationJob? = synchronized(this) {
        all().firstOrNull { it.id == id && it.account == account }
    }

    fun put(job: DictationJob): Boolean = synchronized(this) {
        change { list ->
            if (list.any { it.id == job.id }) list.map { if (it.id == job.id) job else it }
            else list + job
        }
    }

    fun remove(id: String): Boolean = synchronized(this) {
        change { list -> list.filter { it.id != id } }
    }

    /** Read-modify-write one job. Returns the new job, or null when the job is gone. */
    fun update(id: String, f: (DictationJob) -> DictationJob): DictationJob? =
        synchronized(this) {
            // The lock is reentrant, so the nested get and put do not block, and no other caller
            // can write between this read and the write.
            val job = get(id) ?: return null
            val next = f(job)
            put(next)
            next
        }

    /**
     * Drops job [id] and hands [text] for [chat] to [save] in the same single write.
     * [then] transforms the remaining jobs of this account in [chat]. Returns false
     * when saving failed.
     */
    fun consume(
        id: String,
        chat: String,
        text: String,
        then: (DictationJob) -> DictationJob = { it },
    ): Boolean = synchronized(this) {
        // [then] touches only this account's jobs in [chat]; every other job passes through
        // unchanged.
        val survivors = all().filter { it.id != id }
            .map { if (it.account == account && it.chat == chat) then(it) else it }
        // The consumed text goes out in the same save call as the shortened list, so the job is
        // never dropped without its text being handed over, nor the reverse.
        save(DictationJobs.encode(survivors), chat to text)
    }

    /** Moves every job of this account in [from] to [to]. */
    fun rekey(from: String, to: String): Boolean = synchronized(this) {
        change { list ->
            list.map { if (it.account == account && it.chat == from) it.copy(chat = to) else it }
        }
    }

    private fun change(f: (List<DictationJob>) -> List<DictationJob>): Boolean {
        val before = all()
        val after = f(before)
        // An unchanged list skips the write and counts as success.
        return if (after == before) true
        else save(DictationJobs.encode(after), null)
    }
}
