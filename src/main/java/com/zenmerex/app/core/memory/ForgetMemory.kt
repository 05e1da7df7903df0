package com.zenmerex.app.core.memory

import com.zenmerex.app.core.model.Receipts
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.sync.HappierClient
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonElement

/**
 * Forgetting in a chat with the memory it fed: which memories were written from the chosen messages, the trash
 * both go to (the chat's trashed batches on the relay, the memories of each batch on the assistant's computer),
 * and putting back or purging what lies there. Batches stay in the trash [KEEP_DAYS] days.
 */
object ForgetMemory {
    const val KEEP_DAYS = 30
    private const val DAY_MS = 86_400_000L

    /** The steps of forgetting: the messages, then the memories written from them, then the related ones. */
    enum class Step { Messages, Direct, Related }

    /** A memory the forget dialog lists: what kind, in which section and memory, when, and whether these messages alone gave it. */
    data class Record(
        val id: String,
        val kind: String?,
        val where: String?,
        val at: Long?,
        val memory: String?,
        val alone: Boolean?,
        val title: String = "",
        val text: String = "",
    )

    /** What memory holds of the messages: written from them ([direct]) and found near them ([related]); [reached] is false when the computer did not answer. */
    data class Plan(val direct: List<Record>, val related: List<Record>, val reached: Boolean = true)

    /** The memories ticked to go with the messages. */
    data class Choice(val ids: Set<String> = emptySet()) {
        fun toggle(id: String) = Choice(if (id in ids) ids - id else ids + id)
    }

    /** What goes to the trash: messages, memories, and of those the ones written from the messages and the related ones. */
    data class Totals(val messages: Int, val memories: Int, val direct: Int, val related: Int) {
        companion object {
            fun of(messages: Int, plan: Plan, choice: Choice): Totals {
                val direct = plan.direct.count { it.id in choice.ids }
                val related = plan.related.count { it.id in choice.ids }
                return Totals(messages, direct + related, direct, related)
            }
        }
    }

    /** The messages to forget: their numbers, or everything after [after] (up to [upTo] when known), in trash batch [batch]. */
    data class Selected(val sessionId: String, val seqs: List<Long>, val after: Long?, val upTo: Long?, val batch: String?)

    /** Where a memory came from: lines of a chat or another memory. */
    sealed interface Source {
        data class Lines(val sessionId: String, val from: Long, val to: Long) : Source
        data class Memory(val ref: String) : Source
    }

    /** A message of a trashed batch as the chat showed it. */
    data class TrashedMessage(val key: String, val seq: Long, val author: String, val at: Long, val text: String)

    /** A memory lying in the trash; [whole] is false when its text was not kept. */
    data class TrashedMemory(
        val id: String,
        val kind: String?,
        val where: String?,
        val at: Long?,
        val memory: String?,
        val title: String,
        val text: String,
        val whole: Boolean,
        val source: Source? = null,
    )

    /**
     * One deletion in the trash. [messages] were put away at [at] and stay until [until]; [inTrash] memories went
     * with them (null: not known now). [left] — the messages are no longer in the chat's trash: they came [back],
     * were purged ([ended]) or their chat was deleted ([disputed]); only memories remain. [moved] lists those
     * memories when the computer told them.
     */
    data class Trashed(
        val batch: String,
        val at: Long,
        val until: Long,
        val messages: Int,
        val inTrash: Int?,
        val countKnown: Boolean,
        val left: Boolean = false,
        val back: Long? = null,
        val ended: Long? = null,
        val disputed: Long? = null,
        val moved: List<TrashedMemory>? = null,
    )

    /** What the assistant's computer said about its trash. */
    enum class ComputerSaid { Records, Counts, Nothing, Reading }

    /** The trash of a chat, freshest first, and what the computer said. */
    data class Trash(val items: List<Trashed>, val said: ComputerSaid) {
        fun without(batch: String) = copy(items = items.filterNot { it.batch == batch })
    }

    /** The computer's half of the trash: each batch's memories ([Batch.memories] null when it gives only counts). */
    data class NodeTrash(val said: ComputerSaid, val batches: List<Batch> = emptyList()) {
        data class Batch(
            val batch: String,
            val count: Int,
            val memories: List<TrashedMemory>?,
            val at: Long?,
            val until: Long?,
            val back: Long?,
            val ended: Long?,
            val disputed: Long?,
            val emptied: Boolean,
        )
    }

    /** How "put everything back" ended. */
    sealed interface WholeBack {
        data object Whole : WholeBack
        data class Refused(val why: String) : WholeBack
        data class Partial(val left: Int, val until: Long) : WholeBack
        data object Pending : WholeBack
        data object NoComputer : WholeBack
        data object Emptied : WholeBack
    }

    fun kindWord(kind: String?): String = Receipts.kindWord(kind)

    fun memoryWord(memory: String?): String? = memory?.takeIf { it.isNotBlank() }?.let { "память «$it»" }

    // ===== the computer =====

    private fun record(e: JsonElement): Record? {
        val id = e["id"].str ?: return null
        return Record(id, e["kind"].str, e["where"].str, e["at"].long, e["memory"].str, e["alone"].bool,
            e["title"].str.orEmpty(), e["text"].str.orEmpty())
    }

    private fun trashedMemory(e: JsonElement): TrashedMemory? {
        val id = e["id"].str ?: return null
        val source = e["source"]?.let { s ->
            s["memory"].str?.let { Source.Memory(it) }
                ?: s["sessionId"].str?.let { Source.Lines(it, s["from"].long ?: 0L, s["to"].long ?: -1L) }
        }
        return TrashedMemory(id, e["kind"].str, e["where"].str, e["at"].long, e["memory"].str,
            e["title"].str.orEmpty(), e["text"].str.orEmpty(), e["text"] != null && e["whole"].bool != false, source)
    }

    /** The memories written from the asked messages and those found near them, from the assistant's computer [mid]. */
    suspend fun plan(client: HappierClient, mid: String, selected: Selected, slug: String?): Plan {
        val r = try {
            client.machineRpc(mid, "zenmerex.memory.forget.plan", jsonOf(
                "sessionId" to selected.sessionId, "seqs" to selected.seqs, "after" to selected.after,
                "upTo" to selected.upTo, "slug" to slug))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Plan(emptyList(), emptyList(), reached = false)
        }
        return Plan(r["direct"].arr.orEmpty().mapNotNull(::record), r["related"].arr.orEmpty().mapNotNull(::record))
    }

    /**
     * Puts the selected messages into the chat's trash as one batch with the chosen [memories]; the assistant's
     * computer moves those memories to its trash under the same batch. Gives the batch, or the refusal.
     */
    suspend fun forget(client: HappierClient, selected: Selected, refs: List<HappierClient.MessageRef>, memories: List<String>): Result<String> {
        val batch = selected.batch ?: ("batch_" + UUID.randomUUID().toString().take(8))
        val range = selected.after?.let { it + 1 }
        val request = MessageChanges.Request(
            UUID.randomUUID().toString(), selected.sessionId, refs.map { it.id }, refs.mapNotNull { it.localId?.ifEmpty { null } },
            refs.map { it.seq }, everyone = true, at = System.currentTimeMillis(),
            fromSeq = range, toSeq = range?.let { selected.upTo ?: Long.MAX_VALUE },
            trash = true, batch = batch, memories = memories,
        )
        val outcome = client.messageChanges.delete(request)
        return if (outcome.error == null) Result.success(batch) else Result.failure(IllegalStateException(outcome.error))
    }

    /** The trash on the assistant's computer [mid] for chat [sid]; with [records] the memories themselves, not only counts. */
    suspend fun nodeTrash(client: HappierClient, mid: String, sid: String, records: Boolean, slug: String?): NodeTrash {
        val r = try {
            client.machineRpc(mid, "zenmerex.memory.trash", jsonOf("sessionId" to sid, "records" to records, "slug" to slug))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return NodeTrash(ComputerSaid.Nothing)
        }
        if (r["reading"].bool == true) return NodeTrash(ComputerSaid.Reading)
        var counts = false
        val batches = r["batches"].arr.orEmpty().mapNotNull { b ->
            val id = b["batch"].str ?: return@mapNotNull null
            val memories = b["memories"].arr?.mapNotNull(::trashedMemory)
            if (memories == null) counts = true
            NodeTrash.Batch(id, b["count"].long?.toInt() ?: memories?.size ?: 0, memories, b["at"].long, b["until"].long,
                b["back"].long, b["ended"].long, b["disputed"].long, b["emptied"].bool == true)
        }
        return NodeTrash(if (counts) ComputerSaid.Counts else ComputerSaid.Records, batches)
    }

    /**
     * The trash of a chat: the relay's batches ([chat]) joined with the computer's ([node]; null when the chat has
     * no assistant computer, and then there are no memories to count). Batches only the computer still has are
     * listed as [Trashed.left]. Freshest first.
     */
    suspend fun loadTrash(chat: suspend () -> JsonElement, node: suspend () -> NodeTrash?): Trash? {
        val rows = try {
            chat()["batches"].arr.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        val n = node()
        val known = n == null || n.said == ComputerSaid.Records || n.said == ComputerSaid.Counts
        val byBatch = n?.batches.orEmpty().associateBy { it.batch }
        val here = rows.mapNotNull { b ->
            val id = b["batch"].str ?: return@mapNotNull null
            val at = b["at"].long ?: 0L
            val m = byBatch[id]
            Trashed(
                id, at, b["until"].long ?: (at + KEEP_DAYS * DAY_MS), b["count"].long?.toInt() ?: 0,
                inTrash = if (n == null) null else if (known) m?.count ?: 0 else null,
                countKnown = known, moved = m?.memories,
            )
        }
        val gone = n?.batches.orEmpty().filter { b -> b.count > 0 && here.none { it.batch == b.batch } }.map { b ->
            val at = b.at ?: 0L
            Trashed(b.batch, at, b.until ?: (at + KEEP_DAYS * DAY_MS), 0, b.count, true, left = true,
                back = b.back, ended = b.ended, disputed = b.disputed, moved = b.memories)
        }
        return Trash((here + gone).sortedWith(ParseTrashOrder()), n?.said ?: ComputerSaid.Records)
    }

    /**
     * Puts a whole deletion back: the messages through [messages] (its refusal, or null), then, when the chat has
     * an assistant computer ([node]), checks what of the batch's memories is still in its trash.
     */
    suspend fun restoreWhole(t: Trashed, messages: suspend () -> String?, node: (suspend () -> NodeTrash?)?): WholeBack {
        if (!t.left) messages()?.let { return WholeBack.Refused(it) }
        if (node == null || t.inTrash == 0) return WholeBack.Whole
        val n = node() ?: return WholeBack.NoComputer
        return when (n.said) {
            ComputerSaid.Nothing -> WholeBack.NoComputer
            ComputerSaid.Reading -> WholeBack.Pending
            else -> {
                val b = n.batches.firstOrNull { it.batch == t.batch } ?: return WholeBack.Whole
                when {
                    b.emptied -> WholeBack.Emptied
                    b.count > 0 -> WholeBack.Partial(b.count, b.until ?: t.until)
                    else -> WholeBack.Whole
                }
            }
        }
    }

    /** Puts one memory of a deletion back into the assistant's memory; gives the sentence for the user. */
    suspend fun restoreMemory(client: HappierClient, mid: String, sid: String, batch: String, memory: TrashedMemory, slug: String?): String =
        try {
            val r = client.machineRpc(mid, "zenmerex.memory.trash.restore",
                jsonOf("sessionId" to sid, "batch" to batch, "id" to memory.id, "slug" to slug))
            if (r["ok"].bool == false) "Не вернулось: ${r["error"].str ?: "компьютер ассистента отказал"}"
            else "Воспоминание вернулось в память"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "Не вернулось: ${ErrorText.of(e, "компьютер ассистента не отвечает")}"
        }

    /** Purges the memories left of a deletion whose messages are gone from the chat's trash; null when done, else why not. */
    suspend fun purgeLeft(client: HappierClient, mid: String, sid: String, batch: String, slug: String?, ids: List<String>?): String? =
        try {
            val r = client.machineRpc(mid, "zenmerex.memory.trash.purge",
                jsonOf("sessionId" to sid, "batch" to batch, "ids" to ids, "slug" to slug))
            if (r["ok"].bool == false) "Не удалено: ${r["error"].str ?: "компьютер ассистента отказал"}" else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "Не удалено: ${ErrorText.of(e, "компьютер ассистента не отвечает")}"
        }

}
