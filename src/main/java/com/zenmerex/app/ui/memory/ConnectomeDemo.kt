/*
 * Serves a fixed, invented memory snapshot for one demo session entirely in process, answering the
 * same memory method names as a real backend. `reset` seeds three shared mutable lists: entities,
 * records and a log of edits. `answer` dispatches on the method name and builds JSON views from
 * those lists: a detail card for an entity or record, the whole entity graph, a text search, or
 * the edit log. `edit` changes entity status, entity names or the forgotten flag on records in
 * place. It then logs an `Edit` whose closure reverses that change, so `undo` can restore it
 * later. Every view reads only non-retired entities and non-forgotten records, so hiding something
 * never requires removing it from a list.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.Locale

/**
 * Демо-слепок памяти на выдуманных данных (сессия «demo-luna»): сущности мира, записи о них
 * и журнал обратимых правок.
 */
internal object ConnectomeDemo {
    /**
     * Session name used as the prefix of each source `ref` and as the `session` field in
     * `recordJson`.
     */
    private const val CHAT = "demo-luna"

    /** Сущность мира: человек, место, устройство, проект и т. п. со связями на другие сущности. */
    private class E(
        val id: String,
        var kind: String,
        var name: String,
        val aliases: List<String> = emptyList(),
        val summary: String = "",
        val props: Map<String, String> = emptyMap(),
        val related: List<Pair<String, String>> = emptyList(),
        var status: String = "current",
    )

    /** Запись памяти: эпизод или факт, привязанный к сущностям. */
    private class R(
        val id: String,
        val episode: Boolean,
        val text: String,
        val day: String,
        val entities: List<String>,
        val areas: List<String> = emptyList(),
        val seq: Long,
        val owner: Boolean = false,
        var forgotten: Boolean = false,
    )

    /** Обратимая правка: каждая запись хранит функцию возврата. */
    private class Edit(
        val id: String,
        val op: String,
        val summary: String,
        val at: String,
        val sensitive: List<String>,
        val undo: () -> Unit,
        var undone: Boolean = false,
    )

    /**
     * Entities are never removed outside `reset`. `forget` sets `status` to "retired" and `merge`
     * sets it to "merged", and `current()` hides both, so an undo closure only has to set the
     * status back to "current".
     */
    private val entities = mutableListOf<E>()

    /**
     * Forgetting a record only sets `forgotten`, so the record keeps its position and its `seq`
     * when an undo restores it.
     */
    private val records = mutableListOf<R>()

    /**
     * Edits are kept in the order they were applied. `edited` derives each new id from this list's
     * size, and the `edits` method lists them newest first.
     */
    private val edits = mutableListOf<Edit>()

    /**
     * Kotlin runs object initializers in textual order, so the three lists above must be declared
     * before this block, because `reset` fills them. `SENSITIVE` is declared later but is not read
     * during `reset`.
     */
    init {
        reset()
    }

    /** Области, на которые в ответах вешается бейдж чувствительности. */
    private val SENSITIVE = setOf("здоровье", "деньги", "отношения", "где человек")

    /** Сбросить мир к стартовому снимку и вычистить журнал правок. */
    fun reset() {
        // The log is cleared together with the world because each undo closure captures the old
        // `E` and `R` objects. Keeping those closures would let an undo change objects that are no
        // longer in the lists.
        edits.clear()
        entities.clear()
        records.clear()
        // Each `related` pair is (relation, target id) and is stored only on the source entity.
        // Incoming links are found later by scanning every current entity. The name of `e-PC2`
        // matches an alias of `e-PC`.
        entities.addAll(
            listOf(
                E("e-SASHA", "person", "Саша", listOf("вы"), "Хозяин Луны: дизайнер, бегает по утрам",
                    related = listOf("works_on" to "e-KITCHEN", "works_on" to "e-ALBUM")),
                E("e-ANNA", "person", "Аня", listOf("сестра"), "Сестра Саши, живёт в Казани",
                    related = listOf("connected_to" to "e-SASHA")),
                E("e-MOM", "person", "Мама", summary = "Живёт на даче в Озёрном с мая по сентябрь",
                    related = listOf("connected_to" to "e-SASHA", "uses" to "e-DACHA")),
                E("e-DAD", "person", "Папа", summary = "Чинит всё на даче",
                    related = listOf("connected_to" to "e-MOM")),
                E("e-KIRILL", "person", "Кирилл", listOf("Кир"), "Друг со школы, вместе бегают",
                    related = listOf("connected_to" to "e-SASHA", "works_on" to "e-RUN")),
                E("e-OLGA", "person", "Ольга Петровна", summary = "Ветеринар Барсика",
                    related = listOf("part_of" to "e-VET")),
                E("e-DIMA", "person", "Дима", summary = "Коллега, помогает с сайтом",
                    related = listOf("works_on" to "e-SITE")),
                E("e-FLAT", "place", "Квартира на Лесной", summary = "Дом Саши"),
                E("e-DACHA", "place", "Дача в Озёрном", listOf("дача")),
                E("e-KGD", "place", "Калининград", related = listOf("part_of" to "e-TRIP")),
                E("e-PC", "machine", "Домашний ПК", listOf("компьютер в зале"), "Windows 11, на нём ZenmeRex",
                    mapOf("ОС" to "Windows 11", "где" to "зал"),
                    listOf("owned_by" to "e-SASHA", "part_of" to "e-FLAT", "connected_to" to "e-NAS")),
                E("e-LAPTOP", "machine", "Ноутбук Ани", related = listOf("owned_by" to "e-ANNA")),
                E("e-NAS", "machine", "Сетевой диск «Архив»", listOf("архив"), "Копии фотографий по воскресеньям",
                    mapOf("объём" to "4 ТБ"), listOf("part_of" to "e-FLAT")),
                E("e-PHONE", "device", "Телефон Саши",
                    related = listOf("owned_by" to "e-SASHA", "connected_to" to "e-NAS")),
                E("e-ROUTER", "device", "Роутер", summary = "Стоит в коридоре",
                    related = listOf("part_of" to "e-FLAT")),
                E("e-SPEAKER", "device", "Колонка на кухне", related = listOf("part_of" to "e-FLAT")),
                E("e-KITCHEN", "project", "Ремонт кухни", summary = "Перенесли на весну",
                    related = listOf("part_of" to "e-FLAT")),
                E("e-TRIP", "project", "Отпуск в ноябре", listOf("отпуск"), "12–19 ноября, билеты куплены",
                    related = listOf("works_on" to "e-SASHA")),
                E("e-ALBUM", "project", "Фотоальбом семьи", related = listOf("uses" to "e-NAS")),
                E("e-VET", "org", "Ветклиника «Айболит»", related = listOf("part_of" to "e-FLAT")),
                E("e-SCHOOL", "org", "Школа № 12", related = listOf("connected_to" to "e-KIRILL")),
                E("e-CAT", "topic", "Кот Барсик", listOf("Барсик"), "4 года, ест влажный корм с индейкой",
                    related = listOf("owned_by" to "e-SASHA", "uses" to "e-VET")),
                E("e-RUN", "topic", "Бег по утрам", related = listOf("works_on" to "e-SASHA")),
                E("e-SITE", "repo", "Сайт семьи", related = listOf("runs_on" to "e-PC")),
                E("e-SVC1", "service", "Облако фото", related = listOf("uses" to "e-PHONE")),
                E("e-SVC2", "service", "Почта", related = listOf("uses" to "e-PC")),
                E("e-SVC3", "service", "Банк онлайн"),
                E("e-SVC4", "service", "Карты"),
                E("e-SVC5", "service", "Музыка", related = listOf("uses" to "e-SPEAKER")),
                E("e-SVC6", "service", "Календарь"),
                E("e-PC2", "machine", "Компьютер в зале", related = listOf("part_of" to "e-FLAT")),
            )
        )

        // Номера реплик идут с шагом 7, начиная со 100.
        var seq = 100L
        // Local helper that captures `seq`. Each call stores the current value and then adds 7, so
        // the first record gets 100, the second 107 and the third 114. The numbers follow call
        // order, not `day`.
        fun rec(
            id: String, episode: Boolean, text: String, day: String, vararg entities: String,
            areas: List<String> = emptyList(), owner: Boolean = false,
        ) {
            records += R(id, episode, text, day, entities.toList(), areas, seq, owner)
            seq += 7
        }

        // For an episode, `recordJson` treats `seq` as the start of a seven-message span. This
        // record therefore cites "demo-luna:100-106".
        rec("episode:ep-20261005-01", true, "Настроили копии фотографий на «Архив»", "2026-10-05",
            "e-NAS", "e-PHONE", "e-SASHA", "e-ALBUM")
        // `owner = true` makes `recordJson` report the author as "owner". Facts without it report
        // "unknown".
        rec("fact:f-backup", false, "Фото копируем на «Архив» по воскресеньям, не в облако", "2026-10-05",
            "e-NAS", "e-SASHA", owner = true)
        rec("fact:f-pc-os", false, "На домашнем ПК стоит Windows 11", "2026-10-07", "e-PC")
        rec("episode:ep-20261009-02", true, "Выбирали плитку для кухни", "2026-10-09",
            "e-KITCHEN", "e-SASHA", "e-DAD")
        // Records are not added in day order; this one is dated after the next one. The entity
        // card sorts by `day` itself.
        rec("fact:f-kitchen", false, "Ремонт кухни переносим на весну", "2026-10-24", "e-KITCHEN", owner = true)
        rec("episode:ep-20261012-01", true, "Разговор о поездке в Калининград", "2026-10-12",
            "e-TRIP", "e-KGD", "e-SASHA", "e-ANNA")
        rec("fact:f-trip", false, "Отпуск: Калининград, 12–19 ноября, билеты куплены", "2026-10-12",
            "e-TRIP", "e-KGD")
        // "деньги" is in `SENSITIVE`, so this fact carries a sensitivity badge in cards, search
        // hits and its forget edit.
        rec("fact:f-trip-money", false, "На отпуск откладываем 120 000 ₽", "2026-10-13",
            "e-TRIP", "e-SASHA", areas = listOf("деньги"))
        rec("fact:f-gift", false, "Подарок Ане — до 2 ноября", "2026-10-20", "e-ANNA", "e-SASHA", owner = true)
        rec("episode:ep-20261021-03", true, "Аня рассказала про новую работу в Казани", "2026-10-21", "e-ANNA")
        rec("fact:f-cat-food", false, "Барсик ест только влажный корм с индейкой", "2026-10-15",
            "e-CAT", owner = true)
        rec("fact:f-cat-vet", false, "Барсику прививка у Ольги Петровны 12 ноября", "2026-10-28",
            "e-CAT", "e-OLGA", "e-VET", areas = listOf("здоровье"))
        rec("episode:ep-20261028-02", true, "Барсик прихворнул: записали к ветеринару", "2026-10-28",
            "e-CAT", "e-OLGA", "e-VET", areas = listOf("здоровье"))
        rec("fact:f-mom-dacha", false, "Мама живёт на даче с мая по сентябрь", "2026-10-03", "e-MOM", "e-DACHA")
        rec("fact:f-mom-health", false, "Маме — давление мерить по утрам", "2026-10-18",
            "e-MOM", areas = listOf("здоровье"))
        rec("episode:ep-20261019-01", true, "Папа починил насос на даче", "2026-10-19",
            "e-DAD", "e-DACHA", "e-MOM")
        rec("fact:f-run", false, "Бегаем с Кириллом по вторникам и четвергам в 7:00", "2026-10-08",
            "e-RUN", "e-KIRILL", "e-SASHA", owner = true)
        rec("episode:ep-20261022-02", true, "Первая пробежка 10 км", "2026-10-22", "e-RUN", "e-KIRILL")
        rec("fact:f-router", false, "Роутер стоит в коридоре, пароль на наклейке", "2026-10-06",
            "e-ROUTER", "e-FLAT")
        rec("fact:f-site", false, "Сайт семьи собирает Дима на домашнем ПК", "2026-10-16",
            "e-SITE", "e-DIMA", "e-PC")
        rec("fact:f-laptop", false, "Ноутбук Ани — старый, на нём только почта", "2026-10-11",
            "e-LAPTOP", "e-ANNA")
    }

    /**
     * Both "retired" and "merged" entities fall outside this filter. Every view and every edit
     * lookup goes through it, so a hidden entity cannot be renamed, merged or forgotten a second
     * time until it is undone.
     */
    private fun current(): List<E> = entities.filter { it.status == "current" }

    private fun live(): List<R> = records.filter { !it.forgotten }

    /**
     * Returns live records that mention the entity, in insertion order. The card sorts them, while
     * the connectome only counts them.
     */
    private fun about(id: String): List<R> = live().filter { id in it.entities }

    /**
     * Fields that do not apply to episodes (`type`, `author`, `by`, `quote`) are null. A record
     * with no areas reports "личное", and `sensitive` keeps only areas found in `SENSITIVE`. For
     * example, a fact with seq 107 gets ref "demo-luna:107" and a quote of at most 60 characters,
     * while an episode with seq 100 gets "demo-luna:100-106" and no quote.
     */
    private fun recordJson(r: R, body: Boolean = false): JsonObject = jsonOf(
        "id" to r.id,
        "kind" to if (r.episode) "episode" else "fact",
        "type" to if (r.episode) null else "other",
        "text" to r.text,
        "day" to r.day,
        "at" to r.day,
        "areas" to r.areas.ifEmpty { listOf("личное") },
        "sensitive" to r.areas.filter { it in SENSITIVE },
        "author" to if (r.episode) null else if (r.owner) "owner" else "unknown",
        "by" to if (r.episode) null else "sleep:${r.day}",
        "sources" to listOf(
            jsonOf(
                "ref" to "$CHAT:${r.seq}" + (if (r.episode) "-${r.seq + 6}" else ""),
                "quote" to if (r.episode) null else r.text.take(60),
                "session" to CHAT,
                "seq" to r.seq,
            )
        ),
        "entities" to r.entities,
        "body" to if (body && r.episode) {
            // The full body is produced only for an episode requested with `body = true`, which
            // happens only for the record card. List entries and facts get null.
            r.text + ". Так это записала Луна из разговора: всё выдумано для примера."
        } else null,
    )

    /**
     * Callers apply their change first and then call this with the closure that reverses it. This
     * method only logs the change and builds the `ok` reply.
     */
    private fun edited(op: String, summary: String, sensitive: List<String> = emptyList(), undo: () -> Unit): JsonElement {
        // The size is read before appending, so the first edit is "me-DEMO1" and the time is
        // "…10:00:00Z". The minute digit is `size % 10`, so the 11th edit is again stamped
        // "10:00". After `reset`, numbering starts over at 1.
        val edit = Edit("me-DEMO${edits.size + 1}", op, summary, "2026-11-01T10:0${edits.size % 10}:00Z", sensitive, undo)
        edits += edit
        return jsonOf(
            "ok" to true,
            "edit" to jsonOf("id" to edit.id, "summary" to summary),
        )
    }

    /** Спросить демо-слепок. `null`, если командой это не владеет. */
    fun answer(method: String, params: JsonElement): JsonElement? = when (method) {
        "zenmerex.memory.engram" -> {
            val id = params["id"].str ?: ""
            // Records are checked before entities. In the seeded data, record ids start with
            // "episode:" or "fact:" and entity ids start with "e-", so the two never collide.
            val record = records.firstOrNull { it.id == id && !it.forgotten }
            val entity = current().firstOrNull { it.id == id }
            if (record != null) {
                jsonOf(
                    "ok" to true,
                    "card" to jsonOf(
                        "kind" to "record",
                        "record" to recordJson(record, true),
                        "entities" to record.entities.mapNotNull { entityId ->
                            current().firstOrNull { it.id == entityId }?.let {
                                // Linked entities that are retired or merged are dropped by
                                // `mapNotNull`, so the list can be shorter than `record.entities`.
                                jsonOf("id" to it.id, "name" to it.name, "kind" to it.kind)
                            }
                        },
                    ),
                )
            } else if (entity != null) {
                // Days are "yyyy-MM-dd" strings, so descending string order is newest first. The
                // sort is stable, so records from the same day keep their insertion order.
                val all = about(entity.id).sortedByDescending { it.day }
                // The cursor is an offset into the sorted list, and each page holds 30 records.
                // With 5 records and cursor 0, `next` would be 30, which is not less than 5, so it
                // is null. A cursor past the end gives an empty page.
                val cursor = params["cursor"].long?.toInt() ?: 0
                val page = all.drop(cursor).take(30)
                // Outgoing links to hidden targets are skipped, matching the filter applied to
                // `synapses`.
                val outgoing = entity.related.mapNotNull { (rel, targetId) ->
                    current().firstOrNull { it.id == targetId }?.let {
                        jsonOf("rel" to rel, "id" to it.id, "name" to it.name, "kind" to it.kind, "out" to true)
                    }
                }
                // Incoming links are found by scanning every current entity's `related` list for
                // this id. They are marked `out = false` so the client can tell the direction.
                val incoming = current().flatMap { other ->
                    other.related.filter { it.second == entity.id }.map { (rel, _) ->
                        jsonOf("rel" to rel, "id" to other.id, "name" to other.name, "kind" to other.kind, "out" to false)
                    }
                }
                jsonOf(
                    "ok" to true,
                    "card" to jsonOf(
                        "kind" to "entity",
                        "id" to entity.id,
                        "entityKind" to entity.kind,
                        "name" to entity.name,
                        "aliases" to entity.aliases,
                        "summary" to entity.summary,
                        "props" to entity.props,
                        "relations" to outgoing + incoming,
                        "records" to page.map { recordJson(it) },
                        "total" to all.size,
                        "next" to (cursor + 30).takeIf { it < all.size },
                    ),
                )
            } else {
                // Forgotten records and retired or merged entities also end up here, not just
                // unknown ids.
                jsonOf("ok" to false, "error" to "not_found")
            }
        }
        "zenmerex.memory.edits" -> jsonOf(
            "ok" to true,
            "edits" to edits.reversed().map { e ->
                jsonOf(
                    "id" to e.id, "op" to e.op,
                    "status" to if (e.undone) "undone" else "done",
                    "summary" to e.summary, "at" to e.at, "by" to "person",
                    "sensitive" to e.sensitive,
                )
            },
        )
        "zenmerex.memory.connectome" -> jsonOf(
            "ok" to true,
            "connectome" to jsonOf(
                "engrams" to current().map { e ->
                    val about = about(e.id)
                    // `importance` is a constant 0.5. `facts` and `episodes` count only live
                    // records that mention the entity.
                    jsonOf(
                        "id" to e.id,
                        "kind" to e.kind,
                        "name" to e.name,
                        "aliases" to e.aliases,
                        "importance" to 0.5,
                        "facts" to about.count { !it.episode },
                        "episodes" to about.count { it.episode },
                    )
                },
                // Связи только между действующими сущностями.
                "synapses" to current().flatMap { e ->
                    e.related.filter { (_, targetId) -> current().any { it.id == targetId } }
                        .map { (rel, targetId) -> jsonOf("from" to e.id, "to" to targetId, "rel" to rel) }
                },
            ),
        )
        "zenmerex.memory.connectome.search" -> {
            // The query is trimmed and lowercased with `Locale.ROOT`, and each name, alias and
            // text is lowercased the same way before the substring test.
            val query = (params["query"].str ?: "").trim().lowercase(Locale.ROOT)
            // An entity matches if its name or any alias contains the query. Entity hits always
            // report an empty `sensitive` list.
            val entityHits = current()
                .filter { e -> (listOf(e.name) + e.aliases).any { it.lowercase(Locale.ROOT).contains(query) } }
                .map {
                    jsonOf(
                        "id" to it.id, "kind" to "entity", "label" to it.name,
                        "entityKind" to it.kind, "sensitive" to emptyList<String>(),
                    )
                }
            // Only live records are searched, so a forgotten fact disappears from search until it
            // is restored by undo.
            val recordHits = live()
                .filter { it.text.lowercase(Locale.ROOT).contains(query) }
                .map { r ->
                    jsonOf(
                        "id" to r.id,
                        "kind" to if (r.episode) "episode" else "fact",
                        "label" to r.text,
                        "day" to r.day,
                        "sensitive" to r.areas.filter { it in SENSITIVE },
                    )
                }
            // `contains("")` is true for every string, so an empty query would match everything.
            // This check returns no hits for it instead.
            jsonOf(
                "ok" to true,
                "hits" to ((entityHits + recordHits).takeIf { query.isNotEmpty() } ?: emptyList()),
            )
        }
        "zenmerex.memory.edit" -> edit(params)
        else -> null
    }

    /** Применить правку мира: переименование, слияние, забвение или отмену прежней правки. */
    private fun edit(params: JsonElement): JsonElement {
        // `target` is only found among current entities. The same `id` is also looked up as a
        // record id for `forget` and as an edit id for `undo`.
        val id = params["id"].str ?: ""
        val target = current().firstOrNull { it.id == id }
        return when (params["op"].str) {
            "forget" -> {
                // Only records that are not already forgotten are found, so forgetting the same
                // fact twice gives "invalid" the second time.
                val record = records.firstOrNull { it.id == id && !it.forgotten }
                // A matching entity takes priority over a record. Retiring it also hides its
                // relations and its card until the undo closure sets it back to "current".
                if (target != null) {
                    target.status = "retired"
                    edited("world:retire", "забыто: «${target.name}»") { target.status = "current" }
                } else if (record != null && !record.episode) {
                    record.forgotten = true
                    edited(
                        "record:retire",
                        "забыто: факт «${record.text}»",
                        record.areas.filter { it in SENSITIVE },
                    ) { record.forgotten = false }
                } else {
                    jsonOf("ok" to false, "error" to "invalid")
                }
            }
            "rename" -> {
                // The name is trimmed before the length check, so " А " becomes "А" with length 1
                // and is rejected. A missing name becomes an empty string and is rejected the same
                // way.
                val name = params["name"].str?.trim() ?: ""
                if (target == null) jsonOf("ok" to false, "error" to "not_found")
                else if (name.length < 2) jsonOf("ok" to false, "error" to "invalid")
                else {
                    // Имя не должно совпасть с другой действующей сущностью того же вида.
                    val taken = current().any {
                        // The name comparison ignores case and is limited to entities of the same
                        // kind. A person and a place may share a name, and keeping the entity's
                        // own name with different case is allowed.
                        it.id != target.id && it.kind == target.kind && it.name.equals(name, ignoreCase = true)
                    }
                    if (taken) jsonOf("ok" to false, "error" to "invalid")
                    else {
                        // The old name is captured here so the undo closure restores exactly this
                        // value.
                        val old = target.name
                        target.name = name
                        edited("world:rename", "переименовано: «$old» → «$name»") { target.name = old }
                    }
                }
            }
            "undo" -> {
                // `undone` allows each edit to be reverted at most once. The undo itself is not
                // logged as a new edit; instead the existing entry's status changes to "undone" in
                // the log.
                val e = edits.firstOrNull { it.id == id }
                if (e != null && !e.undone) {
                    e.undo()
                    e.undone = true
                    jsonOf("ok" to true, "edit" to jsonOf("id" to e.id, "summary" to "отменено: ${e.summary}"))
                } else {
                    jsonOf("ok" to false, "error" to "unchanged")
                }
            }
            "merge" -> {
                // Ids that are unknown, not current, or equal to the target are silently dropped,
                // so a request can succeed with fewer entities than it listed.
                val others = (params["ids"].arr ?: emptyList()).mapNotNull { element ->
                    current().firstOrNull { it.id == element.str && it.id != id }
                }
                // A missing target and an empty list of others both report "not_found". A kind
                // mismatch is checked only after this and reports "invalid".
                if (target != null && others.isNotEmpty()) {
                    // Склеиваются только сущности одного вида.
                    if (others.any { it.kind != target.kind }) jsonOf("ok" to false, "error" to "invalid")
                    else {
                        // Only the status of the others changes. Their records and relations are
                        // not moved to the target, so links to them disappear from the graph and
                        // from cards.
                        others.forEach { it.status = "merged" }
                        // The summary lists the merged names and then the target, for example
                        // "склеено: «A», «B» → «T»". Undo sets every one of these entities back to
                        // "current".
                        edited(
                            "world:merge",
                            "склеено: ${others.joinToString(", ") { "«${it.name}»" }} → «${target.name}»",
                        ) { others.forEach { it.status = "current" } }
                    }
                } else {
                    jsonOf("ok" to false, "error" to "not_found")
                }
            }
            else -> jsonOf("ok" to false, "error" to "invalid")
        }
    }
}
