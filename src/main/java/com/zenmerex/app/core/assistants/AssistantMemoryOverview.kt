/*
 * Reads and changes one assistant's memory on a chosen machine through three RPCs sent with
 * HappierClient.machineRpc. Each call carries the assistant key and a 30-second timeout. load
 * fetches the memory overview, and parse turns its JSON into the Overview tree. answer and edit
 * send one change each and check only the reply's ok flag. A reply without ok set to true becomes
 * a Failed exception holding a Russian message from errorText. origin and questionTitle build
 * Russian display labels from parsed facts and questions.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import java.time.ZoneId
import kotlinx.serialization.json.JsonElement

object AssistantMemoryOverview {
    // The whole memory 2.0 picture for one assistant — layers, action-check,
    // world, rules, unconfirmed, open-work, facts with provenance, today's
    // journal, pending summaries, confirmation questions and imports.
    const val OVERVIEW_RPC = "zenmerex.memory.overview"

    // answer() → zenmerex.memory.confirm; edit() → zenmerex.memory.fact.edit.
    const val CONFIRM_RPC = "zenmerex.memory.confirm"
    const val EDIT_RPC = "zenmerex.memory.fact.edit"

    data class WorldLine(val id: String, val line: String, val confirmed: Boolean)

    data class Fact(
        val id: String,
        val text: String,
        val type: String,
        val topic: String,
        val by: String,
        val saidBy: String?,
        val validFrom: String?,
        val areas: List<String>,
        val sourceRef: String?,
        val sourceQuote: String?,
        val imported: Boolean,
        val confirmed: Boolean,
    )

    data class Summary(val target: String, val text: String, val at: String)

    data class Question(
        val id: String,
        val kind: String, // retire_rule | retire_entity | import_fact
        val text: String,
        val proposed: String,
        val sourceQuote: String?,
    )

    data class Import(val id: String, val source: String, val conversations: Int, val enabled: Boolean)

    data class Overview(
        val layers: Boolean,
        val actionCheck: String,
        val world: List<WorldLine>,
        val rules: List<Fact>,
        val unconfirmed: List<Fact>,
        val openWork: List<String>,
        val facts: List<Fact>,
        val today: List<String>,
        val summaries: List<Summary>,
        val confirm: List<Question>,
        val extractorPausedSince: Long?,
        val imports: List<Import>,
    )

    /**
     * Returns null when id is missing, so the mapNotNull callers drop that entry. The source ref
     * and quote are read from the nested source object. imported and confirmed are true only when
     * the bool read gives true, so a null read counts as false.
     */
    private fun factOf(o: JsonElement): Fact? {
        val id = o["id"].str ?: return null
        return Fact(
            id, o["text"].str.orEmpty(), o["type"].str.orEmpty(),
            o["topic"].str.orEmpty(), o["by"].str.orEmpty(),
            o["said_by"].str, o["valid_from"].str,
            o["areas"].arr.orEmpty().mapNotNull { it.str },
            o["source"]["ref"].str, o["source"]["quote"].str,
            o["imported"].bool == true, o["confirmed"].bool == true,
        )
    }

    fun parse(o: JsonElement?): Overview? {
        // A null reply, or one with no layers key, is not treated as an overview: parse returns
        // null, and load turns that into Failed with its own message.
        if (o == null || o["layers"] == null) return null

        return Overview(
            layers = o["layers"].bool == true,
            actionCheck = o["actionCheck"].str ?: "off",
            world = o["world"].arr.orEmpty().mapNotNull {
                // World lines without an id are dropped; a missing line text becomes an empty
                // string.
                val id = it["id"].str ?: return@mapNotNull null
                WorldLine(id, it["line"].str.orEmpty(), it["confirmed"].bool == true)
            },
            rules = o["rules"].arr.orEmpty().mapNotNull { factOf(it) },
            unconfirmed = o["unconfirmed"].arr.orEmpty().mapNotNull { factOf(it) },
            openWork = o["openWork"].arr.orEmpty().mapNotNull { it.str },
            facts = o["facts"].arr.orEmpty().mapNotNull { factOf(it) },
            today = o["today"].arr.orEmpty().mapNotNull { it.str },
            summaries = o["summaries"].arr.orEmpty().mapNotNull {
                // Summaries are keyed by target rather than id, so a summary with no target is
                // dropped.
                val target = it["target"].str ?: return@mapNotNull null
                Summary(target, it["text"].str.orEmpty(), it["at"].str.orEmpty())
            },
            confirm = o["confirm"].arr.orEmpty().mapNotNull {
                // Questions without an id are dropped, because answer needs that id as
                // candidateId.
                val id = it["id"].str ?: return@mapNotNull null
                Question(
                    id, it["kind"].str.orEmpty(), it["text"].str.orEmpty(),
                    it["proposed"].str.orEmpty(), it["source"]["quote"].str,
                )
            },
            extractorPausedSince = o["extractorPausedSince"].long,
            imports = o["imports"].arr.orEmpty().mapNotNull {
                // A missing conversations count becomes 0, and a missing enabled flag becomes
                // false.
                val id = it["id"].str ?: return@mapNotNull null
                Import(
                    id, it["source"].str.orEmpty(),
                    it["conversations"].long?.toInt() ?: 0, it["enabled"].bool == true,
                )
            },
        )
    }

    class Failed(message: String) : Exception(message)

    /**
     * Maps the reply's error code to user text. Any other code, including null when the reply has
     * no error field, gets the generic message.
     */
    fun errorText(code: String?): String = when (code) {
        "not_v2" -> "Ассистент ещё на классической памяти — «Память 2.0» включится сама со следующим запуском чата"
        "busy" -> "Память сейчас занята ночным сном — попробуйте через несколько минут"
        "not_found" -> "Этого уже нет — откройте экран заново"
        else -> "Компьютер не смог"
    }

    // Transport: RPC into the runner on the given machine.

    suspend fun load(client: HappierClient, machineId: String, key: String): Overview {
        // For example, ok false with error "busy" throws Failed with the busy text. ok true with
        // an overview that has no layers key throws Failed with the "непонятно" text.
        val r = client.machineRpc(machineId, OVERVIEW_RPC, jsonOf("key" to key), 30_000L)
        if (r["ok"].bool != true) throw Failed(errorText(r["error"].str))
        return parse(r["overview"]) ?: throw Failed("компьютер ответил непонятно")
    }

    // Answer one confirmation card with yes or no.
    suspend fun answer(
        client: HappierClient,
        machineId: String,
        key: String,
        candidateId: String,
        factId: String?,
        yes: Boolean,
    ) {
        // factId may be null and is passed to jsonOf as given, next to candidateId and the yes/no
        // choice.
        val r = client.machineRpc(
            machineId, CONFIRM_RPC,
            jsonOf("key" to key, "candidateId" to candidateId, "factId" to factId, "yes" to yes),
            30_000L,
        )
        // Success carries no data; only the ok flag is checked.
        if (r["ok"].bool != true) throw Failed(errorText(r["error"].str))
    }

    // Rewrite a fact's text; only the new text is sent.
    suspend fun edit(client: HappierClient, machineId: String, key: String, id: String, text: String) {
        // Only the id and the new text are sent; no other fact fields go with the call.
        val r = client.machineRpc(
            machineId, EDIT_RPC,
            jsonOf("key" to key, "id" to id, "text" to text),
            30_000L,
        )
        if (r["ok"].bool != true) throw Failed(errorText(r["error"].str))
    }

    // Russian labels for a fact's origin and for confirmation questions.
    fun origin(f: Fact, nowMs: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String =
        listOfNotNull(
            f.validFrom?.takeIf { it.isNotBlank() }?.let { "с ${MessageTime.date(it, nowMs, zone)}" },
            if (f.imported) {
                // An imported, confirmed fact that has validFrom and a quote reads "с <date> · из
                // импорта, подтверждено · «quote»". The quote is cut to 120 characters, and null
                // or blank parts are dropped. A non-imported fact with neither validFrom nor quote
                // gives an empty string.
                if (f.confirmed) "из импорта, подтверждено" else "из импорта"
            } else {
                // Facts that were not imported add no import part to the label.
                null
            },
            f.sourceQuote?.takeIf { it.isNotBlank() }?.let { "«${it.take(120)}»" },
        ).joinToString(" · ")

    /**
     * Any kind other than the three listed on Question gets the generic confirmation title.
     */
    fun questionTitle(q: Question): String = when (q.kind) {
        "retire_rule" -> "Снять правило?"
        "retire_entity" -> "Убрать из коннектома?"
        "import_fact" -> "Факт из импорта — записать?"
        else -> "Подтвердить?"
    }
}
