/*
 * Wraps the memory-block RPCs on the user's computer and turns their JSON replies into Kotlin
 * values. Most calls go through Connectome.call. preview, saveArea and share instead call
 * client.machineRpc directly and check the reply's ok and error fields here. Replies are parsed by
 * blockOf, areasOf, islandOf and partOf, which drop entries lacking an id and fill missing fields
 * with defaults such as BASE_AREAS plus SENSITIVE_AREAS; partJson turns recipe parts back into
 * request maps. The remaining helpers build Russian display text from these values.
 */
package com.zenmerex.app.core.memory

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import kotlinx.serialization.json.JsonElement

/**
 * Блоки памяти на компьютере: список, создание, участки и передача
 * сущностей через RPC zenmerex.memory.*.
 */
object MemoryBlocks {
    /**
     * RPC method names. UPDATE_RPC is shared by setReaders, setOpen and rename, and SHARE_RPC by
     * share and needs.
     */
    const val LIST_RPC = "zenmerex.memory.blocks"
    const val CREATE_RPC = "zenmerex.memory.block.create"
    const val UPDATE_RPC = "zenmerex.memory.block.update"
    const val SHARE_RPC = "zenmerex.memory.block.share"
    const val AREAS_RPC = "zenmerex.memory.areas"
    const val AREA_PREVIEW_RPC = "zenmerex.memory.area.preview"
    const val AREA_SAVE_RPC = "zenmerex.memory.area.save"
    const val AREA_DELETE_RPC = "zenmerex.memory.area.delete"
    const val AREA_MEMBERS_RPC = "zenmerex.memory.area.members"
    const val ABOUT = "about"
    /**
     * FIRST_NAME is also the fallback name blockOf gives a block whose reply has no name.
     * LEGACY_NAME is still recognised by isPersonWorldName, so older blocks count as the person's
     * world.
     */
    const val FIRST_NAME = "Мой коннектом"
    const val LEGACY_NAME = "Наш мир"

    /**
     * Makes name comparison ignore case, surrounding spaces, repeated whitespace and ё versus е.
     * For example, "  Наш   Мир " becomes "наш мир" and matches LEGACY_NAME.
     */
    private fun norm(s: String) =
        s.trim().lowercase().replace('ё', 'е').replace(Regex("\\s+"), " ")

    /** Имя мира самого человека: текущее или прежнее. */
    fun isPersonWorldName(name: String) =
        norm(name) == norm(FIRST_NAME) || norm(name) == norm(LEGACY_NAME)

    /** Ключ блока: «машина/block:id». */
    fun isBlockKey(key: String) = "/block:" in key

    /**
     * One block as parsed by blockOf. The areas and sensitive defaults match the fallbacks blockOf
     * uses when the reply's lists are missing or empty.
     */
    data class Block(
        val machineId: String,
        val id: String,
        val name: String,
        /** Имена читателей на этой машине. */
        val readers: List<String>,
        val entities: Int,
        val auto: Boolean = false,
        /** Имя читателя → открытые ему участки. */
        val access: Map<String, List<String>> = emptyMap(),
        val areas: List<String> = (BASE_AREAS + SENSITIVE_AREAS),
        val sensitive: List<String> = SENSITIVE_AREAS,
        /** Собственные участки блока. */
        val own: List<OwnArea> = emptyList(),
    ) {
        /**
         * Full block key, for example "m1/block:42". isBlockKey recognises it, and members takes
         * the block id back out of it.
         */
        val key: String get() = "$machineId/block:$id"

        /** Мир самого человека: автосбор или встроенное имя. */
        val personsWorld: Boolean get() = auto || isPersonWorldName(name)

        /** Заголовок для владельца. */
        val title: String
            get() = if (isPersonWorldName(name)) FIRST_NAME else name

        /** С известным именем владельца мир человека называется по нему. */
        fun titleFor(ownerName: String?) =
            if (ownerName.isNullOrBlank()) title
            else if (personsWorld) ownerName else name

        /**
         * True only when the key's machine part equals machineId and its last segment is one of
         * the bare reader names. For example, "m1/alice" matches machine "m1" with readers
         * ["alice"].
         */
        fun readBy(key: String) =
            key.substringBeforeLast('/') == machineId &&
                readers.contains(key.substringAfterLast('/'))

        /** Ключи читателей: включённые плюс читатели блока, ещё не показанные. */
        fun readersWith(on: Set<String>, shown: Set<String>): List<String> =
            (on + readers.map { "$machineId/$it" }.filter { it !in shown }).toList()

        /** Участки, открытые ключу; без записи — [DEFAULT_OPEN]. */
        fun openTo(key: String): List<String> =
            access[key.substringAfterLast('/')] ?: DEFAULT_OPEN
    }

    /**
     * A group of entities returned by preview and areas. id prefixes such as "is-src-" and
     * "is-src-as-" change how islandWords labels it.
     */
    data class Island(val id: String, val size: Int, val names: List<String>)

    data class OwnArea(val id: String, val name: String)

    /** Часть рецепта участка. */
    sealed interface Part {
        /**
         * Ready names an existing area. Query is a free-text meaning search, optionally narrowed
         * to islands. Lens and Theme pick islands or themes directly.
         */
        data class Ready(val area: String) : Part
        data class Query(val text: String, val islands: List<String> = emptyList()) : Part
        data class Lens(val islands: List<String>, val lens: String = "about") : Part
        data class Theme(val themes: List<String>, val names: List<String> = emptyList()) : Part
    }

    data class Preview(val count: Int, val islands: List<Island>)

    /**
     * A missing "blocks" array yields an empty list, and entries without an id are skipped.
     */
    suspend fun list(client: HappierClient, machineId: String): List<Block> {
        val r = Connectome.call(client, machineId, LIST_RPC, emptyMap())
        return r.get("blocks").getArr().orEmpty().mapNotNull { o -> blockOf(machineId, o) }
    }

    /**
     * Throws Failed when the reply has no block with an id.
     */
    suspend fun create(client: HappierClient, machineId: String, name: String): Block {
        val r = Connectome.call(client, machineId, CREATE_RPC, mapOf("name" to name))
        return blockOf(machineId, r.get("block"))
            ?: throw Connectome.Failed("компьютер ответил непонятно")
    }

    /** Задать читателей блока. */
    suspend fun setReaders(
        client: HappierClient,
        machineId: String,
        id: String,
        keys: List<String>,
    ): Block {
        // keys is sent as the whole readers list in one update request. setReader builds that list
        // from the current block.
        val r = Connectome.call(
            client, machineId, UPDATE_RPC,
            mapOf("id" to id, "readers" to keys),
        )
        return blockOf(machineId, r.get("block"))
            ?: throw Connectome.Failed("компьютер ответил непонятно")
    }

    /** Включить ([on]) или выключить одного читателя [key] блока; прочие читатели остаются. */
    suspend fun setReader(client: HappierClient, block: Block, key: String, on: Boolean): Block =
        setReaders(client, block.machineId, block.id,
            if (on) block.readersWith(setOf(key), emptySet()) else block.readersWith(emptySet(), setOf(key)))

    /**
     * Together these two lists are the default area list for a block and for Areas.ready. Only
     * BASE_AREAS is open to a reader without an access entry.
     */
    val BASE_AREAS = listOf("личное", "работа", "дом", "люди")
    val SENSITIVE_AREAS = listOf("здоровье", "деньги", "отношения", "где человек")
    val DEFAULT_OPEN = BASE_AREAS

    /** «где человек» владельцу показывается как «где вы». */
    fun areaTitle(area: String) =
        if (area == "где человек") "где вы" else area

    /** Кратко словами: что открыто читателю. */
    fun openWords(
        open: List<String>,
        all: List<String>,
        sensitive: List<String> = SENSITIVE_AREAS,
        own: List<OwnArea> = emptyList(),
    ): String {
        // Own-area ids are split from the shared area ids so that own areas are reported by name,
        // not by id.
        val ids = open.filter { o -> own.none { it.id == o } }
        val ownOpen = own.filter { it.id in open }.map { it.name }
        if (open.isEmpty()) return "ничего не видит"
        // Full access needs every area in all plus every own area. For example, all =
        // BASE+SENSITIVE with open = BASE and no own areas misses this check but matches the next
        // one.
        if (all.all { it in ids } && ownOpen.size == own.size) return "видит всё"
        val seenWithoutSensitive = all.filterNot { it in sensitive }.toSet()
        if (seenWithoutSensitive == ids.toSet() && ownOpen.isEmpty()) {
            return "видит всё, кроме чувствительного"
        }
        // Ids are ordered by their position in all. An id missing from all gets index -1 and sorts
        // first. Own area names follow in the order of own.
        return "видит: " + (ids.sortedBy { all.indexOf(it) }.map(::areaTitle) + ownOpen).joinToString(", ")
    }

    /**
     * lenses maps a lens name to its islands; islands is the list areasOf reads from the reply's
     * "lens" field.
     */
    data class Areas(
        val areas: List<Area>,
        val ready: List<String>,
        val islands: List<Island>,
        val lenses: Map<String, List<Island>> = mapOf("about" to islands),
    )

    data class Area(val id: String, val name: String, val parts: List<Part>)

    /**
     * Thrown by saveArea when the computer answers with error "name".
     */
    class NameTaken : Exception("Такое название уже есть — придумайте другое")

    /** Участки блока и острова по линзам. */
    suspend fun areas(client: HappierClient, machineId: String, blockId: String): Areas {
        /**
         * Returns the same Areas shape as saveArea and deleteArea, all parsed by areasOf.
         */
        val r = Connectome.call(client, machineId, AREAS_RPC, mapOf("block" to blockId))
        return areasOf(r)
    }

    /** Предпросмотр участка по запросу; null, если у запроса нет смысла. */
    suspend fun preview(
        client: HappierClient,
        machineId: String,
        blockId: String,
        query: String,
    ): Preview? {
        // Calls machineRpc directly so the "no_meaning" error can be turned into null instead of
        // an exception.
        val r = client.machineRpc(
            machineId, AREA_PREVIEW_RPC,
            jsonOf("block" to blockId, "query" to query),
            30_000L,
        )
        if (r.get("ok").getBool() != true) {
            if (r.get("error").getStr() == "no_meaning") return null
            throw Connectome.Failed(Connectome.errorText(r.get("error").getStr(), null))
        }
        // A missing count becomes 0, and islands without an id are dropped.
        return Preview(
            count = r.get("count").getLong()?.toInt() ?: 0,
            islands = r.get("islands").getArr().orEmpty().mapNotNull { islandOf(it) },
        )
    }

    /** Сохранить участок с рецептом; [NameTaken], если название занято. */
    suspend fun saveArea(
        client: HappierClient,
        machineId: String,
        blockId: String,
        id: String?,
        name: String,
        parts: List<Part>,
    ): Areas {
        // A null id is sent as-is in the request. Recipe parts are converted with partJson, which
        // omits Theme names. The last argument is 60_000L, longer than the 30_000L used by preview
        // and share.
        val r = client.machineRpc(
            machineId, AREA_SAVE_RPC,
            jsonOf(
                "block" to blockId,
                "id" to id,
                "name" to name,
                "parts" to parts.map { partJson(it) },
            ),
            60_000L,
        )
        if (r.get("ok").getBool() != true) {
            // error "name" maps to NameTaken. Any other failure becomes Failed with text from
            // Connectome.errorText.
            if (r.get("error").getStr() == "name") throw NameTaken()
            throw Connectome.Failed(Connectome.errorText(r.get("error").getStr(), null))
        }
        return areasOf(r)
    }

    suspend fun deleteArea(
        client: HappierClient,
        machineId: String,
        blockId: String,
        id: String,
    ): Areas {
        val r = Connectome.call(client, machineId, AREA_DELETE_RPC,
            mapOf("block" to blockId, "id" to id))
        return areasOf(r)
    }

    /**
     * Сущности участка: для ключа блока — по участку блока,
     * иначе — подсветка по ключу.
     */
    suspend fun members(
        client: HappierClient,
        machineId: String,
        key: String,
        area: String,
        /** null — по участку area; иначе — по этому рецепту. */
        recipe: List<Part>? = null,
    ): Set<String> {
        // A block key asks for the block area's members and ignores recipe. Any other key uses
        // AREA_LIGHT_RPC with either the recipe parts or the area name. The call always goes to
        // the machineId argument, not to the machine part of the key.
        val r = if (isBlockKey(key)) {
            Connectome.call(
                client, machineId, AREA_MEMBERS_RPC,
                mapOf("block" to key.substringAfter("/block:"), "area" to area),
            )
        } else {
            val tail = if (recipe != null) mapOf("parts" to recipe.map(::partJson))
                       else mapOf("area" to area)
            Connectome.call(
                client, machineId, AREA_LIGHT_RPC,
                mapOf("key" to key) + tail,
            )
        }
        // Non-string engram entries are dropped, and duplicates collapse into the set.
        return r.get("engrams").getArr().orEmpty().mapNotNull { it.getStr() }.toSet()
    }

    /**
     * RPC used by members for keys that are not block keys.
     */
    const val AREA_LIGHT_RPC = "zenmerex.memory.area.light"

    /** Часть рецепта словами. */
    fun partWords(p: Part): String = when (p) {
        is Part.Ready -> "Тема «${areaTitle(p.area)}»"
        is Part.Query ->
            "По смыслу: «${p.text}»" + (if (p.islands.isNotEmpty()) " · островков: ${p.islands.size}" else "")
        is Part.Lens -> "Островки «${lensTitle(p.lens)}»: ${p.islands.size}"
        is Part.Theme -> if (p.names.isNotEmpty()) "Острова карты: " + p.names.joinToString(", ") { "«$it»" }
        else "Острова карты: ${p.themes.size}"
    }

    /** Задать участки, открытые ключу key в блоке. */
    suspend fun setOpen(
        client: HappierClient,
        machineId: String,
        id: String,
        key: String,
        open: List<String>?,
    ): Block {
        // For key "m/alice" with open ["дом"], the body is {"id": id, "access": {"m/alice":
        // {"open": ["дом"]}}}. A null open puts null under the key.
        val body = mapOf(
            "id" to id,
            "access" to mapOf(key to open?.let { mapOf("open" to it) }),
        )
        val r = Connectome.call(client, machineId, UPDATE_RPC, body)
        return blockOf(machineId, r.get("block"))
            ?: throw Connectome.Failed("компьютер ответил непонятно")
    }

    /** Переименовать блок. */
    suspend fun rename(client: HappierClient, machineId: String, id: String, name: String): Block {
        val r = Connectome.call(
            client, machineId, UPDATE_RPC,
            mapOf("id" to id, "name" to name),
        )
        return blockOf(machineId, r.get("block"))
            ?: throw Connectome.Failed("компьютер ответил непонятно")
    }

    @Throws(Connectome.Failed::class)
    suspend fun share(
        client: HappierClient,
        machineId: String,
        blockId: String,
        assistantKey: String,
        entityId: String,
        confirm: List<String> = emptyList(),
    ): Shared {
        val r = client.machineRpc(
            machineId, SHARE_RPC,
            jsonOf(
                "block" to blockId,
                "key" to assistantKey,
                "id" to entityId,
                "confirm" to confirm,
            ),
            30_000L,
        )
        // "sensitive" is checked before ok, so this case returns normally with the area names. The
        // caller can pass them back through confirm.
        if (r.get("error").getStr() == "sensitive") {
            return Shared.Sensitive(r.get("areas").getArr().orEmpty().mapNotNull { it.getStr() })
        }
        // Success needs both ok true and an edit object. A missing edit id or summary then becomes
        // an empty string.
        if (r.get("ok").getBool() != true || r.get("edit") == null) {
            throw Connectome.Failed(Connectome.errorText(r.get("error").getStr()))
        }
        return Shared.Done(
            r.get("edit").get("id").getStr().orEmpty(),
            r.get("edit").get("summary").getStr().orEmpty(),
        )
    }

    /** Проверка передачи сущности ассистенту: чего для неё не хватает. */
    suspend fun needs(
        client: HappierClient,
        machineId: String,
        assistantKey: String,
        entityId: String,
    ): List<String> {
        // Same RPC as share but with check set to true and no block. Only the "needs" strings are
        // read.
        val r = Connectome.call(
            client, machineId, SHARE_RPC,
            mapOf("key" to assistantKey, "id" to entityId, "check" to true),
        )
        return r.get("needs").getArr().orEmpty().mapNotNull { it.getStr() }
    }

    sealed interface Shared {
        data class Done(val editId: String, val summary: String) : Shared

        /** Чувствительные участки, которые нужно подтвердить. */
        data class Sensitive(val areas: List<String>) : Shared
    }

    /**
     * Lens names. lensTitle maps "about" and any unknown lens to "О чём".
     */
    val LENSES = listOf("about", "who", "project", "when", "source")

    /** Название линзы. */
    fun lensTitle(lens: String): String = when (lens) {
        "who" -> "О ком"
        "when" -> "Когда"
        "project" -> "Проект"
        "source" -> "Откуда"
        else -> "О чём"
    }

    /** Остров словами: источник или первые имена. */
    fun islandWords(i: Island, assistantName: (String) -> String? = { null }): String {
        // The "is-src-as-" test must come before "is-src-", because every assistant id also starts
        // with "is-src-" and would otherwise be labelled as coming from an archive.
        if (i.id.startsWith("is-src-as-")) {
            val id = i.id.removePrefix("is-src-as-")
            // Without a resolved assistant name, this falls back to the island's first name in
            // quotes, or "?".
            return assistantName(id)?.let { "от ассистента $it" }
                ?: ("от ассистента «" + (i.names.firstOrNull() ?: "?") + "»")
        }
        if (i.id.startsWith("is-src-")) {
            val src = i.names.firstOrNull()
            return "из " + (src ?: "архива")
        }
        // Ordinary islands show at most three names. No names gives a blank string and therefore
        // "без названия".
        val names = i.names.take(3).joinToString(", ")
        return names.ifBlank { "без названия" }
    }

    /**
     * Unknown kinds, a missing text or area, and empty island or theme lists give null, so areasOf
     * drops that part. Theme names are not read, so parsed themes always have empty names.
     */
    private fun partOf(o: JsonElement?): Part? = when (o.get("kind").getStr()) {
        "area" -> o.get("area").getStr()?.let { Part.Ready(it) }
        "query" -> o.get("text").getStr()?.let {
            Part.Query(it, o.get("islands").getArr().orEmpty().mapNotNull { s -> s.getStr() })
        }
        "lens" -> o.get("islands").getArr().orEmpty().mapNotNull { it.getStr() }.takeIf { it.isNotEmpty() }
            ?.let { Part.Lens(it, o.get("lens").getStr() ?: "about") }
        "theme" -> o.get("themes").getArr().orEmpty().mapNotNull { it.getStr() }.takeIf { it.isNotEmpty() }
            ?.let { Part.Theme(it) }
        else -> null
    }

    /**
     * Reverse of partOf: an empty Query island list is left out, and Theme names are never sent.
     */
    private fun partJson(p: Part): Map<String, Any> = when (p) {
        is Part.Ready -> mapOf("kind" to "area", "area" to p.area)
        is Part.Query -> mapOf("kind" to "query", "text" to p.text) +
            (if (p.islands.isNotEmpty()) mapOf("islands" to p.islands) else emptyMap())
        is Part.Lens -> mapOf("kind" to "lens", "lens" to p.lens, "islands" to p.islands)
        is Part.Theme -> mapOf("kind" to "theme", "themes" to p.themes)
    }

    /**
     * id is required. A missing size becomes 0 and non-string names are skipped.
     */
    private fun islandOf(o: JsonElement?): Island? {
        val id = o.get("id").getStr() ?: return null
        val size = o.get("size").getLong()?.toInt() ?: 0
        val names = o.get("names").getArr().orEmpty().mapNotNull { it.getStr() }
        return Island(id, size, names)
    }

    /**
     * Areas without both id and name are dropped. An empty or missing "ready" list becomes
     * BASE_AREAS plus SENSITIVE_AREAS.
     */
    internal fun areasOf(r: JsonElement?): Areas {
        val areas = r.get("areas").getArr().orEmpty().mapNotNull { a ->
            val id = a.get("id").getStr() ?: return@mapNotNull null
            val name = a.get("name").getStr() ?: return@mapNotNull null
            val parts = a.get("parts").getArr().orEmpty().mapNotNull { partOf(it) }
            Area(id, name, parts)
        }
        val ready = r.get("ready").getArr().orEmpty().mapNotNull { it.getStr() }
            .ifEmpty { BASE_AREAS + SENSITIVE_AREAS }
        // Islands come from the nested "lens" object. They also fill the "about" lens when
        // "lenses" is missing.
        val islands = r.get("lens").get("islands").getArr().orEmpty().mapNotNull { islandOf(it) }
        // Без поля lenses — одна линза about.
        val lenses = r.get("lenses").getObj()
            ?.mapValues { (_, v) -> v.get("islands").getArr().orEmpty().mapNotNull { islandOf(it) } }
            ?: mapOf("about" to islands)
        return Areas(areas, ready, islands, lenses)
    }

    /**
     * Returns null without an id. Every other field has a default: the name falls back to
     * FIRST_NAME, counts to 0, and an empty areas or sensitive list to the built-in lists.
     */
    internal fun blockOf(machineId: String, o: JsonElement?): Block? {
        val id = o.get("id").getStr() ?: return null
        return Block(
            machineId = machineId,
            id = id,
            name = o.get("name").getStr() ?: FIRST_NAME,
            readers = o.get("readers").getArr().orEmpty().mapNotNull { it.getStr() },
            entities = o.get("entities").getLong()?.toInt() ?: 0,
            auto = o.get("auto").getBool() == true,
            access = o.get("access").getObj()
                ?.mapNotNull { (k, a) -> a.getArr()?.let { k to it.mapNotNull { e -> e.getStr() } } }
                ?.toMap().orEmpty(),
            areas = o.get("areas").getArr()?.mapNotNull { it.getStr() }?.ifEmpty { null }
                ?: (BASE_AREAS + SENSITIVE_AREAS),
            sensitive = o.get("sensitive").getArr()?.mapNotNull { it.getStr() }?.ifEmpty { null }
                    ?: SENSITIVE_AREAS,
            own = o.get("own").getArr().orEmpty().mapNotNull { a ->
                val ownId = a.get("id").getStr() ?: return@mapNotNull null
                // An own area without a name is shown by its id.
                OwnArea(ownId, a.get("name").getStr() ?: ownId)
            },
        )
    }

    /** Молчать об ошибке: машины нет, она неактивна или MachineRetry так решает. */
    fun silent(machine: MachineInfo?, e: Throwable): Boolean =
        machine == null || !machine.active || MachineRetry.lacks(e)
}
