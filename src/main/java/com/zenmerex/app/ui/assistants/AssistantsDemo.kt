/*
 * Builds three machines and six assistant sessions from one timestamp `now`, then hands them to
 * the client as preview data. Each `Demo` record becomes a `SessionInfo`, whose timestamps come
 * from its age, and a list of `RawMessage`s keyed by session id. A settings object is then built
 * up from an empty one by chaining `Assistants.with*` and `NotifyPolicy` calls. The sessions must
 * be built before the settings, because avatar keys are derived from each `SessionInfo`, and
 * everything is passed to `seedPreview` in one call before the unread counts are seeded.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Canned assistants for the demo: several machines and assistants covering the UI states —
 * working, failure (usage-limit / auth), an open approval request, unread, muted, renamed,
 * pinned, and a distinct avatar per assistant — seeded into the client as preview data.
 */
object AssistantsDemo {

    /**
     * `jsonObject` throws if the parsed text is not a JSON object, so every template below must
     * produce an object.
     */
    private fun json(s: String) = HJson.parseToJsonElement(s).jsonObject
    /**
     * Produces a quoted, escaped JSON string literal, so text containing quotes or backslashes,
     * such as the Windows path, can be spliced safely into the JSON templates.
     */
    private fun str(s: String) = JsonPrimitive(s).toString()

    /**
     * In `talk`, `true` marks a user message and `false` an agent reply. `ageMin` is how many
     * minutes before `now` the conversation happened. `requestAt` adds a pending tool request, and
     * `issue` holds the JSON text of a failure record.
     */
    private class Demo(
        val id: String,
        val machine: String,
        val slug: String,
        val name: String,
        val pack: String,
        val role: String?,
        val ageMin: Long,
        val talk: List<Pair<Boolean, String>>,
        val read: Boolean = true,
        val working: Boolean = false,
        val requestAt: Long? = null,
        val issue: String? = null,
    )

    /**
     * All times are relative to `now`, so the demo looks fresh whenever it is seeded.
     */
    fun seed(client: HappierClient, now: Long = System.currentTimeMillis()) {
        val machines = listOf(
            MachineInfo("m1", true, now, json("""{"host":"agents","homeDir":"/home/demo"}"""), null, null, false),
            MachineInfo("m2", true, now, json("""{"host":"devbox.example","homeDir":"C:\\Users\\guest"}"""), null, null, false),
            MachineInfo("m3", true, now, json("""{"host":"Этот телефон","homeDir":"/data/data/com.termux/files/home"}"""), null, null, false),
        )
        // Each root ends with its own separator, so the slug is appended directly, e.g.
        // "/home/demo/ZenmeRex/assistants/" + "milena".
        val dir = mapOf(
            "m1" to "/home/demo/ZenmeRex/assistants/",
            "m2" to "C:\\Users\\guest\\HomeAgent\\assistants\\",
            "m3" to "/data/data/com.termux/files/home/ZenmeRex/assistants/",
        )
        // The failure occurred 60,000 ms (one minute) ago, and the limit resets 4,980,000 ms (83
        // minutes) after `now`.
        val usageIssue = """{"v":1,"status":"failed","source":"usage_limit","occurredAt":${now - 60_000},""" +
            """"provider":"claude","usageLimit":{"v":1,"resetAtMs":${now + 4_980_000}}}"""
        // The auth failure is dated 2,000 ms before `now`, so it appears as just happened.
        val authIssue = """{"v":1,"status":"failed","source":"auth_error","occurredAt":${now - 2_000},""" +
            """"provider":"claude","sanitizedPreview":"Агент не вошёл в аккаунт"}"""

        // The ids `a1` to `a6` must match the literal ids used below for muting and unread counts.
        val demos = listOf(
            Demo("a1", "m1", "milena", "Милена", "coral", "менеджер", ageMin = 2,
                talk = listOf(
                    true to "Собери, что сделали за день по ZenmeRex",
                    false to "За день: **вкладки** ассистентов по компьютерам, строки как в «Людях», " +
                            "окошки уведомлений на Windows. Снимки — в папке дня.",
                ),
                read = false),
            Demo("a2", "m2", "kristen", "Кристен", "aurora", "K6 менеджер", ageMin = 9,
                talk = listOf(false to "Сборка K6 готова. Выкатывать на стенд сейчас или дождаться вечера?"),
                requestAt = now - 120_000),
            Demo("a3", "m1", "samantha", "Саманта", "lavender", "админ серверов", ageMin = 26,
                talk = listOf(true to "Проверь бэкапы VM", false to "Проверила: все четыре VM сохранились ночью, место на HDD есть."),
                issue = authIssue),
            Demo("a4", "m1", "eva", "Ева", "mint", null, ageMin = 1,
                talk = listOf(true to "Найди билеты в Казань на выходные"),
                working = true),
            Demo("a5", "m3", "leo", "Лео", "sky", "помощник на телефоне", ageMin = 95,
                talk = listOf(true to "Разбуди меня завтра в 7:30", false to "Поставил будильник на 7:30 ⏰", true to "Спасибо!")),
            Demo("a6", "m2", "nika", "Ника", "pink", null, ageMin = 240,
                talk = listOf(false to "Упёрлась в лимит — продолжу сама после сброса."),
                read = false,
                issue = usageIssue),
        )

        // For example, `ageMin` 26 gives `at` = `now` − 1,560,000. Creation is set one day
        // (86,400,000 ms) before `at`, and working sessions report activity 5 seconds ago instead
        // of at `at`.
        val infos = demos.map { d ->
            val at = now - d.ageMin * 60_000
            // The status is `in_progress` when working, `failed` when an issue is set, and
            // otherwise `completed`; working is checked first. Unread sessions report 0 messages
            // read, so `a1` shows both of its messages as unread.
            SessionInfo(
                d.id,
                d.talk.size.toLong(),
                true,
                if (d.working) now - 5_000 else at,
                at - 86_400_000,
                at,
                null,
                d.working,
                json("""{"flavor":"claude","path":""" + str(dir.getValue(d.machine) + d.slug) +
                        ""","machineId":"${d.machine}"}"""),
                1,
                if (d.requestAt != null) {
                    // The request key is `r-` plus the session id, for example `r-a2`, created
                    // 120,000 ms ago; only `a2` sets `requestAt`.
                    json(
                        """{"requests":{"r-${d.id}":{"tool":"Bash","arguments":{"command":"deploy k6 --stand"},"createdAt":${d.requestAt}}}}""",
                    )
                } else {
                    JsonObject(emptyMap())
                },
                1,
                null,
                "e2ee",
                0,
                1L,
                if (d.working) "active" else "idle",
                if (d.working) "in_progress" else if (d.issue != null) "failed" else "completed",
                0,
                if (d.read) d.talk.size.toLong() else 0L,
                d.issue?.let { json(it) },
                runtimeActivityObservedAt = if (d.working) now - 5_000 else at,
            )
        }
        // Each session's messages are numbered from seq 1, and all of them share the session's
        // `at` time.
        val messages = demos.associate { d ->
            val at = now - d.ageMin * 60_000
            d.id to d.talk.mapIndexed { i, (user, text) ->
                val seq = i + 1L
                // User messages get ids like `a1-u1` plus a local id, while agent messages get
                // `a1-a2` and no local id.
                if (user) {
                    RawMessage(
                        id = "${d.id}-u$seq", seq = seq, localId = "${d.id}-l$seq", role = "user",
                        createdAt = at, updatedAt = at,
                        body = json("""{"role":"user","content":{"type":"text","text":${str(text)}}}"""),
                    )
                } else {
                    // Agent text is wrapped in an `acp` envelope, with the visible text under
                    // `data.message`.
                    RawMessage(
                        id = "${d.id}-a$seq", seq = seq, localId = null, role = "agent",
                        createdAt = at, updatedAt = at,
                        body = json(
                            """{"role":"agent","content":{"type":"acp","provider":"claude","data":""" +
                                """{"type":"message","message":${str(text)}}}}""",
                        ),
                    )
                }
            }
        }
        // Per-assistant settings keyed by avatar key: name, avatar, optional role and memory mode.
        // Assistants without an avatar key are skipped.
        var settings = JsonObject(emptyMap())
        for (d in demos) {
            // The avatar key is derived from the session itself, and the lookup by id always finds
            // it because `infos` was mapped from `demos`.
            val key = Assistants.avatarKey(infos.first { it.id == d.id }) ?: continue
            settings = Assistants.withName(settings, key, d.name)
            settings = Assistants.withAvatar(settings, key, d.pack)
            if (d.role != null) settings = Assistants.withRole(settings, key, d.role)
            // Memory is turned off for every seeded assistant.
            settings = Assistants.withMemoryMode(settings, key, Assistants.MemoryMode.Off)
        }
        // Pin the first assistant's chat and mute Ника's alerts.
        val pinnedKey = Assistants.avatarKey(infos.first())!!
        settings = Assistants.withPinned(settings, pinnedKey, true)
        // The notify policy is read out of the current settings, chat `a6` is set to mute, and the
        // policy is written back in.
        val policy = NotifyPolicy.of(settings).withChat("a6", NotifyPolicy.Chat.Mute)
        settings = NotifyPolicy.into(settings, policy)

        client.seedPreview(infos, machines, messages, settings = settings)
        // These counts match the two sessions seeded as unread: `a1` has two messages and `a6` has
        // one.
        client.unreadCounter.seedPreview(mapOf("a1" to 2, "a6" to 1))
    }
}
