/*
 * Runs an assistant-memory demo with no server behind it. seed fills a HappierClient's preview
 * state with demo sessions, one machine, per-assistant settings and a memory state, then installs
 * a machine-call handler. Calls go first to ConnectomeWorldDemo when world mode is on and it
 * claims the method. Otherwise answer returns canned overview JSON, plain acknowledgements, a
 * notebook listing and file contents, and hands every other method to ConnectomeDemo. Build a
 * client with client() and pass it to seed, which returns Luna.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.memory.ConnectomeDemo
import com.zenmerex.app.ui.memory.ConnectomeWorldDemo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Демо-режим памяти ассистента без серверов: данные засеваются через seedPreview,
 * а машинные вызовы отвечаются здесь.
 */
object AssistantMemoryDemo {
    /**
     * Public because seed looks up the assistant it returns by this exact session id.
     */
    const val SESSION = "demo-luna"
    /**
     * The seeded MachineInfo and the machineId in every session's metadata use this same id, so
     * all demo sessions point at the one seeded machine.
     */
    private const val MACHINE = "demo-pc"
    /**
     * This must match the path sessionFor builds for avatar "luna". listDirectory returns entries
     * only for this directory plus "/memory-v2".
     */
    private const val DIR = "/home/demo/ZenmeRex/assistants/luna"

    // Заметки в папке memory-v2 демо-ассистента: имя файла → содержимое
    private val NOTEBOOK = linkedMapOf(
        "cat.md" to "---\ncategory: дом\n---\n# Кот Барсик\n\nЕст только влажный корм с индейкой: на курицу аллергия.",
        "trip.md" to "---\ncategory: планы\nvalid_until: 2026-11-19\n---\n# Отпуск в ноябре\n\nКалининград, 12–19 ноября. Билеты куплены, гостиница — ещё нет.",
    )

    // Один факт в JSON-виде overview; imported заодно помечает его подтверждённым
    private fun fact(
        id: String, text: String, from: String?, quote: String?, imported: Boolean,
    ) = """{"id":"$id","text":"$text","type":"fact","topic":"дом","by":"person","valid_from":${from?.let { "\"$it\"" } ?: "null"},"areas":[],"source":{"ref":"chat","quote":${quote?.let { "\"$it\"" } ?: "null"}},"imported":$imported,"confirmed":$imported}"""

    // Готовый ответ на zenmerex.memory.overview
    private val OVERVIEW = """{"ok":true,"overview":{"layers":true,"actionCheck":"shadow",
        "world":[{"id":"w1","line":"Домашний ПК — Windows 11, ZenmeRex включён","confirmed":true},
                 {"id":"w2","line":"Кот Барсик, 4 года — не подтверждено","confirmed":false}],
        "rules":[${fact("r1", "Бэкапы фотографий — раз в неделю на внешний диск «Архив», а не в облако. Перед чисткой телефона сначала проверить, что копия на месте, и только потом удалять снимки.", "2026-10-05", "фото копируем на Архив по воскресеньям", false)},
                 ${fact("r2", "По утрам до 10:00 не звонить и не ставить встречи: прогулка с собакой и зарядка.", "2026-10-21", null, false)}],
        "unconfirmed":[${fact("u1", "Ремонт кухни переносим на весну.", "2026-10-24", "может, кухню уже весной", false)}],
        "openWork":["- Купить подарок сестре до 2 ноября","- Записать Барсика к ветеринару на прививку"],
        "facts":[${fact("f1", "Кот Барсик ест только влажный корм с индейкой: на курицу аллергия. Ветеринар — клиника «Лапа» на Садовой, приём по записи через сайт.", "2026-10-14", "Барсику курицу нельзя, только индейку", false)},
                 ${fact("f2", "Отпуск в ноябре: Калининград, 12–19 ноября. Билеты куплены, гостиница ещё нет — напомнить за две недели.", "2026-09-30", null, false)},
                 ${fact("f3", "Любимый чай — улун с молоком.", "2025-12-03", null, true)}],
        "today":["- 09:40 договорились перенести стоматолога на пятницу"],
        "summaries":[{"target":"area:кухня","text":"Выбрали плитку, ждём мастера на замер.","at":"2026-10-25"}],
        "confirm":[{"id":"q1","kind":"retire_rule","text":"Правило «по утрам до 10:00 не ставить встречи» давно не нужно?","proposed":"retire",
                    "source":{"quote":"теперь гуляем с собакой вечером"}}],
        "extractorPausedSince":null,
        "imports":[{"id":"i1","source":"ChatGPT","conversations":214,"enabled":true}]}}"""

    /** Клиент на демо-учётке с нулевым ключом. */
    fun client() = HappierClient(
        Credentials("https://preview.invalid", "preview", ByteArray(32), "app"),
    )

    /**
     * Засевает предпросмотр и возвращает демо-ассистента Луну.
     * [world] добавляет ассистентов Мию и Тима и сбрасывает [ConnectomeWorldDemo],
     * который тогда отвечает на свои машинные вызовы.
     */
    fun seed(client: HappierClient, now: Long = System.currentTimeMillis(), world: Boolean = false): Assistants.Assistant {
        // Luna is always added first. World mode appends Mia and Tim, so the list holds either one
        // or three sessions.
        val list = buildList {
            add(sessionFor(now, SESSION, "luna"))
            if (world) {
                add(sessionFor(now, "demo-mia", "mia"))
                add(sessionFor(now, "demo-tim", "tim"))
            }
        }
        // zip stops at the shorter list, so without world only the Луна/mint pair is used. The
        // fold threads one settings object through every assistant and adds each one's entries in
        // turn.
        val userDefined = list.zip(listOf("Луна" to "mint", "Мия" to "coral", "Тим" to "cosmic")).fold(
            JsonObject(emptyMap<String, JsonElement>()),
        ) { acc, (info, look) ->
            val id = Assistants.avatarKey(info)!!
            // The key from avatarKey is asserted non-null, so a seeded session without an avatar
            // key would throw here.
            val named = Assistants.withName(acc, id, look.first)
            val avatared = Assistants.withAvatar(named, id, look.second)
            val moded = Assistants.withMemoryMode(avatared, id, Assistants.MemoryMode.Own)
            // This call is the last expression, so its result becomes the accumulator for the next
            // assistant.
            AssistantMemoryEngine.withActionCheck(moded, id, AssistantMemoryEngine.ActionCheck.Shadow, 1L)
        }
        // Resetting before the handler is installed makes every world seed start from the same
        // demo state.
        if (world) ConnectomeWorldDemo.reset()
        client.seedPreview(
            sessions = list,
            machines = listOf(MachineInfo(MACHINE, true, now, json("""{"host":"Домашний ПК","homeDir":"/home/demo"}"""), null, null, false)),
            userDefined = userDefined,
        )
        // Seeds the memory capabilities the UI reads, including support for assistant scopes and
        // the "classic" and "v2" engines.
        client.seedPreviewSpaces(null, emptyList(), Assistants.MemoryState(
            true, "deep", 2048L, 42L, false, assistantScopesSupported = true,
            memoryEngines = listOf("classic", "v2"),
        ))
        // The first lambda argument is ignored. When ConnectomeWorldDemo owns a call, the labeled
        // return skips answer entirely.
        client.seedPreviewMachineCalls answer@{ _, method, params ->
            if (world && ConnectomeWorldDemo.owns(method, params)) return@answer ConnectomeWorldDemo.answer(method, params)
            answer(method, params)
        }
        // The result is read back from the client's state after seeding. first throws
        // NoSuchElementException if Assistants.list drops SESSION.
        return Assistants.list(client.sessions.value.values, client.accountSettings.value).first { it.session.id == SESSION }
    }

    /**
     * Returns null for a readFile call on an unknown file, and that null becomes the machine
     * call's result.
     */
    private fun answer(method: String, params: JsonElement): JsonElement? = when (method) {
        "zenmerex.memory.overview" -> hJson.parseToJsonElement(OVERVIEW)
        "zenmerex.memory.fact.edit" -> jsonOf("ok" to true)
        "zenmerex.memory.confirm" -> jsonOf("ok" to true)
        "listDirectory" -> {
            // modified counts down from 1000 in insertion order, so cat.md gets 1000 and trip.md
            // gets 999. size is the string's length in characters, not in encoded bytes.
            val entries = if (params["path"].str == "$DIR/memory-v2") NOTEBOOK.keys.mapIndexed { i, name ->
                jsonOf("name" to name, "type" to "file", "size" to NOTEBOOK[name]!!.length, "modified" to (1_000 - i).toLong())
            } else emptyList()
            jsonOf("entries" to entries)
        }
        "readFile" -> {
            // str may yield null, so the lookups below use safe calls.
            val path = params["path"].str
            // Any path ending in /CLAUDE.md gets the persona, whatever its directory. Other files
            // are matched by name only, so ".../other/cat.md" also returns the cat note. A null
            // path finds nothing.
            val text = if (path?.endsWith("/CLAUDE.md") == true) PERSONA else NOTEBOOK[path?.substringAfterLast('/')]
            // Content is Base64 of the UTF-8 bytes. An unknown file leaves text null, and the
            // whole branch then yields null.
            text?.let { jsonOf("content" to B64.enc(it.encodeToByteArray())) }
        }
        else -> ConnectomeDemo.answer(method, params)
    }

    /**
     * trimIndent strips the trailing newline, so "\n" is added back after it.
     */
    private val PERSONA = """
        # Луна

        Ты — Луна, постоянный ассистент человека в ZenmeRex.

        ## Кто ты

        Домашний помощник. Следишь за планами дня, напоминаешь о делах и покупках, помнишь о доме и о коте Барсике.
        Говоришь коротко и по-дружески, без канцелярита. Если не уверена — спрашиваешь.

        ## Как говорить

        - Пиши по-русски.
    """.trimIndent() + "\n"

    /**
     * Timestamps are relative to now: 600_000 ms is ten minutes earlier and 2_592_000_000 ms is
     * thirty days earlier. The metadata sets the working path from the avatar and marks the v2
     * memory engine.
     */
    private fun sessionFor(now: Long, id: String, avatar: String) = SessionInfo(
        id, 4L, true, now - 600_000,
        now - 2_592_000_000L, now - 600_000, null, false,
        json("""{"flavor":"claude","path":"/home/demo/ZenmeRex/assistants/$avatar","machineId":"$MACHINE","zenmerexMemoryV1":{"v":1,"engine":"v2","since":1}}"""),
        1L, JsonObject(emptyMap()), 1L, null, "e2ee", 0, 1L, "idle", "completed", 0, 4L,
    )

    /**
     * Throws if the parsed text is not a JSON object.
     */
    private fun json(s: String): JsonObject = hJson.parseToJsonElement(s).jsonObject
}
