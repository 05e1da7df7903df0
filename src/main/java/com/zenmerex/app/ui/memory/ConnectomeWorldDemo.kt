/*
 * Serves canned, in-memory answers to memory method calls for a demo: two generated worlds under
 * keys ending in "/mia" and "/tim", and one shared block with its own areas, readers and
 * per-folder access. `owns` decides whether a call is routed here. `answer` first handles the
 * block and area methods, then resolves a pool from the params key through `memoryOf` and serves
 * the per-pool methods. Rename, forget and share each append an `Edit` carrying an undo closure to
 * `edits`, which the edits list and the undo operation read back. All state lives in the object,
 * is built by `reset()` from `init`, and returns to its starting contents whenever `reset()` is
 * called again.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Демо-ответы на методы памяти: общий блок [BLOCK], его области
 * и демо-миры mia и tim.
 */
object ConnectomeWorldDemo {
    private const val MACHINE = "demo-pc"
    /**
     * Used as the id in `blockJson`; `memoryOf` also matches keys that end exactly in "/block:"
     * followed by this value.
     */
    const val BLOCK = "mb-DEMOWRLD"

    /**
     * Name pools per entity kind. `mapOf` keeps insertion order, so `memory()` cycles through
     * these eight kinds in the order written here.
     */
    private val words = mapOf(
        "person" to listOf("Ирина", "Олег", "Павел", "Света", "Денис", "Марина", "Виктор", "Юля", "Глеб", "Ника", "Роман", "Лена"),
        "project" to listOf("Отчёт за квартал", "Новый сайт", "Переезд офиса", "Ремонт кухни", "Олимпиада", "Курсовая", "Фотоальбом", "Подкаст"),
        "machine" to listOf("Рабочий ноутбук", "Сервер в офисе", "Домашний ПК", "Планшет", "Принтер"),
        "device" to listOf("Роутер", "Колонка", "Часы", "Телефон", "Наушники"),
        "org" to listOf("Школа № 12", "Банк", "Офис на Садовой", "Библиотека", "Спортклуб"),
        "place" to listOf("Квартира на Лесной", "Дача в Озёрном", "Кафе у дома", "Стадион", "Парк"),
        "topic" to listOf("Математика", "Английский", "Шахматы", "Бег по утрам", "Кот Барсик", "Чтение", "Гитара", "Рисование", "Кино", "Рецепты"),
        "repo" to listOf("Сайт семьи", "Скрипты", "Заметки"),
    )

    /**
     * An entity in one pool. Only entries with status "current" are visible to the per-pool
     * methods. Forget sets "retired", and undoing a share sets "retracted". `records` drives the
     * fake record count in engram cards and the facts and episodes in the connectome.
     */
    private class MemoryEntry(
        val id: String,
        val kind: String,
        var name: String,
        val aliases: List<String> = emptyList(),
        val summary: String = "",
        val related: List<Pair<String, String>> = emptyList(),
        var status: String = "current",
        val records: Int = 2,
    )

    /**
     * One reversible change. `undo` restores the prior state, and `undone` keeps the same edit
     * from being undone twice.
     */
    private class Edit(
        val id: String,
        val summary: String,
        val undo: () -> Unit,
        var undone: Boolean = false,
    )

    private val mia = mutableListOf<MemoryEntry>()
    private val tim = mutableListOf<MemoryEntry>()

    private val block = mutableListOf<MemoryEntry>()

    /**
     * Own areas as (id, normalized name, raw "parts" JSON taken straight from the save params).
     */
    private val ownAreas = mutableListOf<Triple<String, String, JsonElement?>>()
    /**
     * Counter for generated area ids. `reset()` does not clear it, so ids keep increasing across
     * resets.
     */
    private var areaIds = 0

    private val readers = mutableListOf<String>()
    /**
     * Folder name to its list of open areas. A folder with no entry falls back to
     * `MemoryBlocks.DEFAULT_OPEN`.
     */
    private val access = mutableMapOf<String, List<String>>()
    private var blockName = "Мой коннектом"

    /**
     * Edits are only removed by `reset()`, so ids built from the list size stay unique until the
     * next reset.
     */
    private val edits = mutableListOf<Edit>()

    init {
        reset()
    }

    /** Дополняет [first] сгенерированными сущностями, пока их не станет [n]. */
    private fun memory(prefix: String, n: Int, first: List<MemoryEntry>): MutableList<MemoryEntry> {
        val list = first.toMutableList()
        val kinds = words.keys.toList()
        var i = 0
        // Precondition: `first` must be non-empty, or the `% list.size` below would divide by
        // zero. Skipped candidates still advance `i`, so generated ids can have gaps.
        while (list.size < n) {
            val kind = kinds[i % kinds.size]
            val namePool = words.getValue(kind)
            val base = namePool[(i / kinds.size) % namePool.size]
            // Kind is `i % 8`, and the pool index is `i / 8` wrapped by the pool size. A numbered
            // suffix is added once the pool is exhausted. Example: the repo pool has 3 names; at
            // `i = 31`, kind 31 % 8 = 7 is repo, 31 / 8 = 3 ≥ 3, so the name is pool[0] with
            // suffix " 3/3+1" = " 2".
            val name = base + if (i / kinds.size >= namePool.size) " ${i / kinds.size / namePool.size + 1}" else ""
            // Names must be unique within a pool. A generated name equal to a seed entry (for
            // example the seeded machine or project) is skipped.
            if (list.any { it.name == name }) {
                i++
                continue
            }
            list.add(MemoryEntry(
                "e-$prefix$i", kind, name,
                related = buildList {
                    // Links only point to entries already in the list, so relation targets always
                    // exist when the entry is created.
                    list.getOrNull((i * 7) % list.size)?.let { add("connected_to" to it.id) }
                    if (i % 2 == 0) list.getOrNull((i * 3 + 1) % list.size)?.let { add("uses" to it.id) }
                },
                records = 1 + i % 5,
            ))
            i++
        }
        return list
    }

    /**
     * Restores the demo to its starting state: 70 entries in mia, 45 in tim, the 11 fixed block
     * entries and two readers. `areaIds` is not reset.
     */
    fun reset() {
        mia.clear()
        tim.clear()
        block.clear()
        edits.clear()
        readers.clear()
        access.clear()
        ownAreas.clear()
        blockName = "Мой коннектом"
        mia.addAll(memory("M", 70, listOf(
            MemoryEntry("e-MSASHA", "person", "Саша", summary = "Хозяин: дизайнер"),
            MemoryEntry("e-MPC", "machine", "Домашний ПК", related = listOf("owned_by" to "e-MSASHA")),
            MemoryEntry("e-MSITE", "project", "Новый сайт", summary = "Сдаём в декабре",
                related = listOf("works_on" to "e-MSASHA")),
        )))
        tim.addAll(memory("T", 45, listOf(
            MemoryEntry("e-TSASHA", "person", "Саша"),
            MemoryEntry("e-TSCHOOL", "org", "Школа № 12"),
            MemoryEntry("e-TMATH", "topic", "Математика", related = listOf("part_of" to "e-TSCHOOL")),
        )))
        block.addAll(listOf(
            MemoryEntry("e-WSASHA", "person", "Саша", aliases = listOf("вы"),
                summary = "Хозяин дома: дизайнер, бегает по утрам"),
            MemoryEntry("e-WANNA", "person", "Аня", aliases = listOf("сестра"),
                summary = "Сестра Саши, живёт в Казани",
                related = listOf("connected_to" to "e-WSASHA")),
            MemoryEntry("e-WMOM", "person", "Мама",
                summary = "Живёт на даче с мая по сентябрь",
                related = listOf("connected_to" to "e-WSASHA", "uses" to "e-WDACHA")),
            MemoryEntry("e-WKIRILL", "person", "Кирилл", aliases = listOf("Кир"),
                summary = "Друг со школы",
                related = listOf("connected_to" to "e-WSASHA")),
            MemoryEntry("e-WFLAT", "place", "Квартира на Лесной",
                summary = "Дом Саши"),
            MemoryEntry("e-WDACHA", "place", "Дача в Озёрном",
                aliases = listOf("дача")),
            MemoryEntry("e-WPC", "machine", "Домашний ПК",
                aliases = listOf("компьютер в зале"),
                summary = "Windows 11, на нём ZenmeRex",
                related = listOf("owned_by" to "e-WSASHA",
                    "part_of" to "e-WFLAT")),
            MemoryEntry("e-WNAS", "machine", "Сетевой диск «Архив»",
                aliases = listOf("архив"),
                summary = "Копии фотографий по воскресеньям",
                related = listOf("part_of" to "e-WFLAT")),
            MemoryEntry("e-WROUTER", "device", "Роутер",
                summary = "Стоит в коридоре",
                related = listOf("part_of" to "e-WFLAT")),
            MemoryEntry("e-WCAT", "topic", "Кот Барсик",
                aliases = listOf("Барсик"),
                summary = "4 года, ест влажный корм с индейкой",
                related = listOf("owned_by" to "e-WSASHA")),
            MemoryEntry("e-WSCHOOL", "org", "Школа № 12",
                related = listOf("connected_to" to "e-WKIRILL")),
        ))
        readers.addAll(listOf("luna", "mia"))
    }

    /**
     * A missing or non-string key becomes an empty string, which matches none of the pool
     * suffixes.
     */
    private fun keyOf(p: JsonElement): String = p.get("key").str ?: ""

    /**
     * Claims every block and area method (which also covers "blocks" and "areas" by prefix), plus
     * any call whose key points at a pool. A key containing "/block:" with another block id is
     * claimed, but `memoryOf` finds no pool for it, so the per-pool methods return null.
     */
    fun owns(method: String, params: JsonElement): Boolean =
        method.startsWith("zenmerex.memory.block") || method.startsWith("zenmerex.memory.area") ||
            keyOf(params).let { it.endsWith("/mia") || it.endsWith("/tim") || it.contains("/block:") }

    /** Память, за которую отвечает ключ: mia, tim или блок. */
    private fun memoryOf(key: String): MutableList<MemoryEntry>? = when {
        key.endsWith("/mia") -> mia
        key.endsWith("/tim") -> tim
        key.endsWith("/block:$BLOCK") -> block
        else -> null
    }

    /**
     * `entities` counts only current entries. `access` is looked up by each reader name, the same
     * keys that `block.update` stores from folder path tails.
     */
    private fun blockJson(): JsonObject = jsonOf(
        "id" to BLOCK,
        "name" to blockName,
        "owner" to jsonOf("kind" to "person"),
        "auto" to true,
        "readers" to readers.toList(),
        "entities" to block.count { it.status == "current" },
        "access" to readers.associateWith { access[it] ?: MemoryBlocks.DEFAULT_OPEN },
        "areas" to (MemoryBlocks.BASE_AREAS + MemoryBlocks.SENSITIVE_AREAS),
        "sensitive" to MemoryBlocks.SENSITIVE_AREAS,
        "own" to ownAreas.map { jsonOf("id" to it.first, "name" to it.second) },
    )

    private fun islands(): List<JsonObject> = listOf(
        jsonOf(
            "id" to "is-home", "size" to 3,
            "names" to listOf("Ремонт кухни", "Дача", "Кошка Мурка"),
        ),
        jsonOf("id" to "is-people", "size" to 2, "names" to listOf("Саша", "Аня")),
    )

    /** Готовые линзы: кто, когда, источник. */
    private fun knownLenses(): Map<String, List<JsonObject>> = mapOf(
        "who" to listOf(
            jsonOf("id" to "is-who-e-W2", "size" to 2, "names" to listOf("Саша")),
            jsonOf("id" to "is-who-e-W3", "size" to 1, "names" to listOf("Аня")),
        ),
        "when" to listOf(
            jsonOf("id" to "is-when-202610", "size" to 4, "names" to listOf("октябрь 2026")),
        ),
        "source" to listOf(
            jsonOf("id" to "is-src-as-luna", "size" to 3, "names" to listOf("luna")),
            jsonOf("id" to "is-src-chatgpt", "size" to 1, "names" to listOf("ChatGPT")),
        ),
    )

    private fun areasJson(): JsonObject {
        // `+` merges the maps, with the right-hand side winning on equal keys. "about" does not
        // occur in `knownLenses`, so all four lenses survive.
        val lenses = mapOf("about" to islands()) + knownLenses()
        return jsonOf(
        "ok" to true,
        "ready" to (MemoryBlocks.BASE_AREAS + MemoryBlocks.SENSITIVE_AREAS),
        "lens" to jsonOf("islands" to islands()),
        "lenses" to lenses.mapValues { (_, v) -> jsonOf("islands" to v) },
        "areas" to ownAreas.map { jsonOf("id" to it.first, "name" to it.second, "parts" to it.third) },
    )
    }

    /** Части своей области по её названию. */
    fun ownAreaParts(name: String): JsonElement? = ownAreas.firstOrNull { it.second == name }?.third

    fun ownAreaNames(): List<String> = ownAreas.map { it.second }

    fun ownAreaId(name: String): String? = ownAreas.firstOrNull { it.second == name }?.first

    /**
     * Returns the folder's stored open list, or `DEFAULT_OPEN` when `block.update` never set one
     * or removed it.
     */
    fun openTo(folder: String): List<String> = access[folder] ?: MemoryBlocks.DEFAULT_OPEN

    private fun done(summary: String, undo: () -> Unit): JsonElement {
        // Ids are numbered from 1 per reset: the first edit is "me-WDEMO1".
        val edit = Edit("me-WDEMO${edits.size + 1}", summary, undo)
        edits.add(edit)
        return jsonOf("ok" to true, "edit" to jsonOf("id" to edit.id, "summary" to summary))
    }

    fun answer(method: String, params: JsonElement): JsonElement? {
        // First stage: methods answered without a pool. Anything not returned here falls through
        // to the pool lookup below.
        when (method) {
            "zenmerex.memory.blocks" -> return jsonOf("ok" to true, "blocks" to listOf(blockJson()))
            "zenmerex.memory.areas" -> return areasJson()
            "zenmerex.memory.block.share" -> {
                // Only a JSON literal true matches, because a JSON string prints with quotes in
                // `toString()`.
                if (params.get("check")?.toString() == "true")
                    return jsonOf("ok" to true, "needs" to listOf("личное"))
                // Sharing requires "личное" to appear as an exact string in the "confirm" array.
                // Otherwise the sensitive error names that area.
                val confirmed = (params.get("confirm").arr ?: emptyList())
                    .any { it.str == "личное" }
                if (!confirmed)
                    return jsonOf("ok" to false, "error" to "sensitive",
                        "areas" to listOf("личное"))
                // The card comes from `ConnectomeDemo` by the given id. When no name can be read
                // from it, the call returns not_found.
                val card = ConnectomeDemo.answer("zenmerex.memory.engram", jsonOf("id" to
                    params.get("id").str))
                    ?.get("card")
                val name = card.get("name").str
                    ?: return jsonOf("ok" to false, "error" to "not_found")
                // An existing current entry with the same name is left unchanged. The recorded
                // edit has an empty undo.
                val existing = block.firstOrNull { it.status == "current" && it.name == name }
                if (existing != null)
                    return done("обновлено в общей памяти: «$name»") {}
                // The id is based on the list size, including retracted entries, so ids keep
                // growing: the first adoption into the 11 fixed entries gets "e-W12". A missing
                // kind defaults to "topic".
                val adopted = MemoryEntry("e-W${block.size + 1}", card.get("entityKind").str ?: "topic",
                    name,
                    card.get("aliases").arr?.mapNotNull { it.str } ?: emptyList(),
                    card.get("summary").str ?: "")
                block.add(adopted)
                // Undo hides the adopted entry by status instead of removing it, so later
                // size-based ids do not repeat.
                return done("в общей памяти: «$name»") { adopted.status = "retracted" }
            }
            "zenmerex.memory.area.save" -> {
                // Names are compared trimmed and lowercased. Blank names, reserved base or
                // sensitive area names, and names held by a different id are rejected.
                val name = params.get("name").str?.trim()?.lowercase() ?: ""
                val id = params.get("id").str
                if (name.isBlank() || name in MemoryBlocks.BASE_AREAS + MemoryBlocks.SENSITIVE_AREAS ||
                    ownAreas.any { it.second == name && it.first != id }
                ) return jsonOf("ok" to false, "error" to "name")
                // An existing id is replaced, and its area moves to the end of the list. A null id
                // matches nothing here, so a new area is added.
                ownAreas.removeAll { it.first == id }
                // Prefix increment, so the first generated id is "ar-demo1".
                ownAreas.add(Triple(id ?: "ar-demo${++areaIds}", name,
                    params.get("parts")))
                return areasJson()
            }
            "zenmerex.memory.block.create" ->
                return jsonOf("ok" to true, "block" to blockJson())
            "zenmerex.memory.area.members" ->
                return jsonOf("ok" to true,
                    "engrams" to block.filter { it.status == "current" }.take(2).map { it.id },
                    "records" to 2)
            "zenmerex.memory.area.delete" -> {
                val id = params.get("id").str
                // `removeAll` returns false when nothing matched, including when the id is null.
                // So `id` is non-null past this check.
                if (!ownAreas.removeAll { it.first == id })
                    return jsonOf("ok" to false, "error" to "not_found")
                // Удалённая группа убирается и из доступа всех папок.
                for (folder in access.keys.toList()) access[folder] = access.getValue(folder) - (id ?: "")
                return areasJson()
            }
            "zenmerex.memory.block.update" -> {
                // Readers are replaced only when an array is sent, and each is reduced to the text
                // after its last '/'.
                params.get("readers").arr?.let { rs ->
                    readers.clear()
                    readers.addAll(rs.mapNotNull { it.str?.substringAfterLast('/') })
                }
                params.get("access").obj?.forEach { (folder, acc) ->
                    val f = folder.substringAfterLast('/')
                    // A folder whose "open" is missing or not an array loses its override and
                    // falls back to `DEFAULT_OPEN`.
                    val open = acc.obj?.get("open")?.arr?.mapNotNull { it.str }
                    if (open == null) access.remove(f) else access[f] = open
                }
                params.get("name").str?.let { blockName = it }
                return jsonOf("ok" to true, "block" to blockJson())
            }
            "zenmerex.memory.area.light" -> {
                val key = keyOf(params)
                // For a local pool, highlights the first current entry. Other keys are answered
                // from `ConnectomeDemo`'s connectome for that key. Either way "records" is 0 or 1.
                val pool = memoryOf(key)
                if (pool != null) {
                    val ids = pool.filter { it.status == "current" }.take(1).map { it.id }
                    return jsonOf("ok" to true, "engrams" to ids, "records" to ids.size)
                }
                val mine = (ConnectomeDemo.answer("zenmerex.memory.connectome", jsonOf("key" to key))
                    ?.get("connectome")?.get("engrams").arr ?: emptyList())
                    .take(1)
                    .mapNotNull { e -> e.get("id").str }
                return jsonOf("ok" to true, "engrams" to mine, "records" to mine.size)
            }
            "zenmerex.memory.area.preview" ->
                return jsonOf("ok" to true, "count" to 5, "islands" to islands())
        }
        // Second stage: keys that name no pool get null. Every method below sees only current
        // entries of the resolved pool.
        val pool = memoryOf(keyOf(params)) ?: return null
        val engrams = pool.filter { it.status == "current" }
        when (method) {
            "zenmerex.memory.engram" -> {
                // Retired or retracted entries are not found, even by their exact id.
                val e = engrams.firstOrNull { it.id == params.get("id").str }
                    ?: return jsonOf("ok" to false, "error" to "not_found")
                // Сырья у блока в этом демо нет.
                val records = if (pool === block) emptyList() else (1..e.records.coerceAtMost(3)).map { n ->
                    jsonOf("id" to "fact:f-${e.id}-$n", "kind" to "fact", "text" to "${e.name}: запись $n — придумано для примера",
                        "day" to "2026-10-${10 + n}",
                        "areas" to listOf("работа"), "sensitive" to emptyList<String>(),
                        "author" to (if (n == 1) "owner" else "unknown"), "by" to "sleep:2026-10-${10 + n}",
                        "sources" to emptyList<String>(), "entities" to listOf(e.id))
                }
                // Relations whose target is not current in the same pool are dropped. Forgetting
                // an entry therefore hides every link to it.
                val links = e.related.mapNotNull { (rel, id) ->
                    engrams.firstOrNull { it.id == id }?.let {
                        jsonOf("rel" to rel, "id" to it.id, "name" to it.name, "kind" to it.kind, "out" to true)
                    }
                }
                return jsonOf(
                    "ok" to true,
                    "card" to jsonOf(
                        "kind" to "entity", "id" to e.id, "entityKind" to e.kind, "name" to e.name,
                        "aliases" to e.aliases, "summary" to e.summary, "props" to emptyMap<String, Any>(),
                        "relations" to links,
                        "records" to records, "total" to records.size, "next" to null,
                    ),
                )
            }
            "zenmerex.memory.edits" -> {
                // Newest edits come first, and undone ones stay listed with status "undone".
                val list = edits.reversed().map { e ->
                    jsonOf(
                        "id" to e.id, "op" to "world:adopt",
                        "status" to (if (e.undone) "undone" else "done"),
                        "summary" to e.summary, "at" to "2026-11-01T10:00:00Z",
                        "by" to "person", "sensitive" to emptyList<String>(),
                    )
                }
                return jsonOf("ok" to true, "edits" to list)
            }
            "zenmerex.memory.connectome" -> {
                val engramsJson = engrams.map { e ->
                    jsonOf("id" to e.id, "kind" to e.kind, "name" to e.name, "aliases" to e.aliases,
                        "importance" to 0.5, "facts" to (if (pool === block) 0 else e.records),
                        "episodes" to (if (pool === block) 0 else e.records / 2))
                }
                // Synapses keep only links whose target is current in this pool, matching the card
                // relations above.
                val synapses = engrams.flatMap { e ->
                    e.related.filter { (_, id) -> engrams.any { it.id == id } }
                        .map { (rel, id) -> jsonOf("from" to e.id, "to" to id, "rel" to rel) }
                }
                return jsonOf(
                    "ok" to true,
                    "connectome" to jsonOf("engrams" to engramsJson, "synapses" to synapses),
                )
            }
            "zenmerex.memory.connectome.search" -> {
                // An empty query matches nothing. Otherwise the match is a case-insensitive
                // substring test on the name and every alias.
                val query = params.get("query").str?.trim()?.lowercase() ?: ""
                return jsonOf("ok" to true, "hits" to engrams.filter { e ->
                    query.isNotEmpty() && (listOf(e.name) + e.aliases).any { it.lowercase().contains(query) }
                }.map { jsonOf("id" to it.id, "kind" to "entity", "label" to it.name, "entityKind" to it.kind, "sensitive" to emptyList<String>()) })
            }
            "zenmerex.memory.edit" -> {
                // The same "id" param names an entity for rename and forget, and an edit for undo.
                // For undo, `e` is not used.
                val e = engrams.firstOrNull { it.id == params.get("id").str }
                val op = params.get("op").str
                when (op) {
                    "rename" -> {
                        if (e == null) return jsonOf("ok" to false, "error" to "invalid")
                        val old = e.name
                        // A missing new name keeps the old one, but an edit is still recorded.
                        e.name = params.get("name").str ?: old
                        return done("переименовано: «$old» → «${e.name}»") { e.name = old }
                    }
                    "forget" -> {
                        if (e == null) return jsonOf("ok" to false, "error" to "invalid")
                        e.status = "retired"
                        return done("забыто: «${e.name}»") { e.status = "current" }
                    }
                    "undo" -> {
                        // Only an edit that has not been undone yet qualifies, so a second undo of
                        // the same id returns invalid.
                        val edit = edits.firstOrNull {
                            it.id == params.get("id").str && !it.undone
                        } ?: return jsonOf("ok" to false, "error" to "invalid")
                        // The undo runs before the flag is set. The reported summary wraps the
                        // original one.
                        edit.undo()
                        edit.undone = true
                        return jsonOf("ok" to true, "edit" to jsonOf("id" to edit.id, "summary" to "отменено: ${edit.summary}"))
                    }
                }
                // Reached for any op other than rename, forget or undo, including a missing op.
                return jsonOf("ok" to false, "error" to "invalid")
            }
        }
        // Methods not handled for a pool return null, the same as unknown keys.
        return null
    }
}
