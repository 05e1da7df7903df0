package com.zenmerex.app.core.memory

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Коннектом — карта памяти ассистента на компьютере: энграммы (сущности мира), синапсы между
 * ними и темы-острова. Всё приходит через RPC zenmerex.memory.*; сфера адресуется ключом
 * «машина/ассистент» или «машина/block:id».
 */
object Connectome {
    const val GRAPH_RPC = "zenmerex.memory.connectome"
    const val EDIT_RPC = "zenmerex.memory.edit"
    const val THEME_RPC = "zenmerex.memory.theme"
    const val ENGRAM_RPC = "zenmerex.memory.engram"

    /** Отказ компьютера с текстом для человека. */
    class Failed(message: String) : Exception(message)

    /** Вид энграммы: [wire] — имя в протоколе, [one] — слово для подписи, [slot] — цвет серии. */
    enum class Kind(val wire: String, val one: String, val slot: Int?) {
        Person("person", "человек", 0),
        Assistant("assistant", "ассистент", 1),
        Project("project", "проект", 2),
        Machine("machine", "компьютер", 3),
        Device("device", "устройство", 4),
        Org("org", "организация", 5),
        Place("place", "место", 6),
        Topic("topic", "тема", null),
        Repo("repo", "репозиторий", 7),
        Service("service", "сервис", null);

        companion object {
            /** Неизвестный вид — тема, чтобы новая сущность всё равно легла на карту. */
            fun of(wire: String?): Kind = entries.firstOrNull { it.wire == wire } ?: Topic
        }
    }

    /** Энграмма: сущность мира. [at] — координаты на карте, [theme] — её остров. */
    data class Engram(
        val id: String,
        val kind: Kind,
        val name: String,
        val aliases: List<String> = emptyList(),
        /** Сколько записей (фактов и эпизодов) о ней. */
        val records: Int = 0,
        /** Чувствительные участки: пока их не открыли, имя скрыто. */
        val sensitive: List<String> = emptyList(),
        val at: List<Double>? = null,
        val theme: String? = null,
    ) {
        /** Видна ли энграмма: не чувствительная или открытая. */
        fun openIn(opened: Set<String>): Boolean = sensitive.isEmpty() || id in opened
    }

    data class Synapse(val from: String, val to: String, val rel: String)

    /** Тема-остров карты; [named] — имя дал человек. */
    data class Theme(val id: String, val name: String, val size: Int = 0, val named: Boolean = false)

    data class Graph(
        val engrams: List<Engram>,
        val synapses: List<Synapse> = emptyList(),
        val themes: List<Theme> = emptyList(),
    ) {
        val byId: Map<String, Engram> by lazy { engrams.associateBy { it.id } }

        /** Имя для показа: скрытая энграмма — «Скрыто», неизвестная — [fallback]. */
        fun nameOf(id: String, fallback: String, opened: Set<String>): String {
            val e = byId[id] ?: return fallback
            return if (e.openIn(opened)) e.name else "Скрыто"
        }
    }

    /** Найденное поиском по коннектому: сущность или запись (факт, эпизод). */
    data class Hit(
        val id: String,
        val kind: Kind?,
        val label: String,
        val day: String? = null,
        val sensitive: List<String> = emptyList(),
        val isEntity: Boolean = false,
    )

    /** Запись памяти о сущностях. */
    data class Record(
        val id: String,
        val kind: String,
        val text: String,
        val day: String?,
        val areas: List<String> = emptyList(),
        val sensitive: List<String> = emptyList(),
        val by: String? = null,
        val entities: List<String> = emptyList(),
    )

    /** Карточка энграммы. */
    sealed interface Card {
        data class Entity(
            val id: String,
            val kind: Kind,
            val name: String,
            val aliases: List<String> = emptyList(),
            val summary: String = "",
            val props: List<Pair<String, String>> = emptyList(),
            val sensitive: List<String> = emptyList(),
            val records: List<Record> = emptyList(),
            val total: Int = 0,
            val next: Int? = null,
        ) : Card
    }

    /** Правка из журнала; отменённую повторно не отменить. */
    data class Edit(
        val id: String,
        val op: String,
        val status: String,
        val summary: String,
        val at: String?,
        val by: String?,
        val sensitive: List<String> = emptyList(),
    ) {
        val undone: Boolean get() = status == "undone"
    }

    /** Текст ошибки компьютера по коду; [message] компьютера предпочтительнее. */
    fun errorText(code: String?, message: String? = null): String = message?.takeIf { it.isNotBlank() } ?: when (code) {
        "not_found" -> "такого в памяти нет"
        "invalid" -> "компьютер не принял правку"
        "unchanged" -> "уже сделано"
        "no_meaning" -> "у запроса нет смысла"
        "name" -> "такое название уже есть"
        "sensitive" -> "нужно подтвердить чувствительное"
        "busy" -> "память сейчас занята — попробуйте позже"
        "no_memory", "disabled" -> "у ассистента нет такой памяти"
        null, "" -> "компьютер не ответил"
        else -> "компьютер ответил: $code"
    }

    /**
     * Вызов метода памяти на компьютере: ответ без ok=true становится [Failed] с текстом по коду.
     * Значения null в [params] не отправляются.
     */
    suspend fun call(
        client: HappierClient,
        machineId: String,
        method: String,
        params: Map<String, Any?>,
        timeoutMs: Long = 30_000L,
    ): JsonElement {
        val body = jsonOf(*params.filterValues { it != null }.toList().toTypedArray())
        val r = client.machineRpc(machineId, method, body, timeoutMs)
        if (r["ok"].bool != true) throw Failed(errorText(r["error"].str, r["message"].str))
        return r
    }

    /** Карта сферы [key]. */
    suspend fun graph(client: HappierClient, machineId: String, key: String): Graph =
        graphOf(call(client, machineId, GRAPH_RPC, mapOf("key" to key))["connectome"])

    /** Карточка энграммы [id] сферы [key]; её записи — с [cursor], следующая порция — с `next`. */
    suspend fun engram(client: HappierClient, machineId: String, key: String, id: String, cursor: Int? = null): Card.Entity {
        val c = call(client, machineId, ENGRAM_RPC, mapOf("key" to key, "id" to id, "cursor" to cursor))["card"]
        fun strings(e: JsonElement?) = e.arr.orEmpty().mapNotNull { it.str }
        return Card.Entity(
            c["id"].str ?: id, Kind.of(c["entityKind"].str), c["name"].str.orEmpty(), strings(c["aliases"]),
            c["summary"].str.orEmpty(), c["props"].obj.orEmpty().map { (k, v) -> k to v.str.orEmpty() },
            strings(c["sensitive"]),
            c["records"].arr.orEmpty().map { r ->
                Record(r["id"].str.orEmpty(), r["kind"].str.orEmpty(), r["text"].str.orEmpty(), r["day"].str,
                    strings(r["areas"]), strings(r["sensitive"]), r["by"].str, strings(r["entities"]))
            },
            c["total"].long?.toInt() ?: 0, c["next"].long?.toInt(),
        )
    }

    /** Правка мира: op — forget, rename, merge или undo; [target] — id энграммы или правки. */
    suspend fun edit(
        client: HappierClient,
        machineId: String,
        key: String,
        op: String,
        target: String,
        name: String? = null,
        ids: List<String>? = null,
    ): String {
        val r = call(client, machineId, EDIT_RPC, mapOf("key" to key, "op" to op, "id" to target, "name" to name, "ids" to ids))
        return r["edit"]["summary"].str.orEmpty()
    }

    /** Правка тем карты: merge двух, split одной, reset — вернуть разбивку памяти. */
    suspend fun editTheme(client: HappierClient, machineId: String, action: String, theme: String, other: String? = null) {
        call(client, machineId, THEME_RPC, mapOf("op" to action, "id" to theme, "other" to other))
    }

    /** Дать теме имя; null — вернуть имя, которое дала память. */
    suspend fun nameTheme(client: HappierClient, machineId: String, theme: String, name: String?) {
        call(client, machineId, THEME_RPC, mapOf("op" to "name", "id" to theme, "name" to (name ?: JsonNull)))
    }

    /** Ассистенты аккаунта: у каждого своя сфера памяти на его компьютере. */
    fun assistantsOf(client: HappierClient): List<Assistants.Assistant> =
        Assistants.list(client.sessions.value.values, client.accountSettings.value)

    /** Ключ сферы ассистента этой сессии; null — у сессии нет компьютера или это не ассистент. */
    fun sphereOf(session: SessionInfo?): String? =
        session?.takeIf { it.machineId != null }?.let { Assistants.avatarKey(it) }

    /** Разбор карты; энграммы без id пропускаются, синапсы — только между известными. */
    fun graphOf(o: JsonElement?): Graph {
        val engrams = o["engrams"].arr.orEmpty().mapNotNull { e ->
            val id = e["id"].str ?: return@mapNotNull null
            Engram(
                id = id,
                kind = Kind.of(e["kind"].str),
                name = e["name"].str ?: "",
                aliases = e["aliases"].arr.orEmpty().mapNotNull { it.str },
                records = e["records"].long?.toInt() ?: ((e["facts"].long ?: 0L) + (e["episodes"].long ?: 0L)).toInt(),
                sensitive = e["sensitive"].arr.orEmpty().mapNotNull { it.str },
                at = e["at"].arr?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }?.takeIf { it.size == 3 },
                theme = e["theme"].str,
            )
        }
        val ids = engrams.map { it.id }.toSet()
        val synapses = o["synapses"].arr.orEmpty().mapNotNull { s ->
            val from = s["from"].str ?: return@mapNotNull null
            val to = s["to"].str ?: return@mapNotNull null
            if (from !in ids || to !in ids) null else Synapse(from, to, s["rel"].str ?: "")
        }
        val themes = o["themes"].arr.orEmpty().mapNotNull { t ->
            val id = t["id"].str ?: return@mapNotNull null
            Theme(id, t["name"].str ?: "", t["size"].long?.toInt() ?: 0, t["named"].bool == true)
        }
        return Graph(engrams, synapses, themes)
    }
}
