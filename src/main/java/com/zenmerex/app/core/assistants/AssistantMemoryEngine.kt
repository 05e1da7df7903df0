package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Какой движок памяти работает у чата, и связанные с памятью настройки ассистентов. */
object AssistantMemoryEngine {

    /** Движки памяти: "classic" — классическая, "v2" — «Память 2.0»;
     *  [dir] — каталог движка. */
    enum class Engine(val id: String, val title: String, val dir: String) {
        /**
         * The id is matched against the stored "engine" value, so changing it turns stored values
         * into Classic.
         */
        Classic("classic", "Классическая", "memory"),
        V2("v2", "Память 2.0", "memory-v2"),
    }

    /** Движок по id. Неизвестный или пустой id — Classic. */
    fun engine(id: String?): Engine = Engine.entries.firstOrNull { it.id == id } ?: Engine.Classic

    /** Движок, который сейчас работает у чата, по метаданным сессии. */
    fun runningOf(s: SessionInfo): Engine = engine(s.metadata[META_KEY]["engine"].str)

    /** Причина, по которой не удалось подготовить «Память 2.0», если она нужна
     *  (`wanted` = v2); иначе null. */
    fun prepareIssueOf(s: SessionInfo): String? {
        val issue = s.metadata[META_KEY]["issue"]
        if (issue["wanted"].str != Engine.V2.id) return null
        // A blank or missing note still yields text, so a non-null result always means v2 was
        // wanted.
        return issue["note"].str?.takeIf { it.isNotBlank() } ?: "причина не сказана"
    }

    /** Строка состояния памяти; null, если уже работает «Память 2.0». */
    fun statusLine(running: Engine, prepare: String?): String? =
        when {
            // Checked first, so once v2 runs a stored prepare issue is no longer shown.
            running == Engine.V2 -> null
            prepare != null ->
                "Компьютер не смог подготовить «Память 2.0»: $prepare. Пока " +
                        "работает классическая память — компьютер попробует снова ночью"
            else ->
                "Пока работает классическая память. «Память 2.0» включится сама " +
                        "со следующим запуском чата — на компьютере нужна новая версия ZenmeRex"
        }

    /**
     * These key names are read back from stored data. Renaming one leaves existing records unread,
     * and reads fall back to their defaults.
     */
    const val META_KEY = "homeagentMemoryV1"
    const val RECALL_FIELD = "memoryRecall"
    const val ACTION_CHECK_FIELD = "memoryActionCheck"

    // ── Настройки ассистентов лежат в zenmerexAssistantsV1: в поле memoryRecall
    // (`on` + `at`) и в поле memoryActionCheck (`mode` + `at`), под ключом [key].

    /** Включено ли вспоминание для [key]; без записи — включено. */
    fun recallOf(settings: JsonObject?, key: String): Boolean =
        settings["homeagentAssistantsV1"][RECALL_FIELD][key]["on"].bool != false

    /** Записывает состояние вспоминания для [key] с отметкой времени [now]. */
    fun withRecall(
        settings: JsonObject,
        key: String,
        on: Boolean,
        now: Long = System.currentTimeMillis(),
    ): JsonObject = withEntry(
        settings, RECALL_FIELD, key,
        JsonObject(linkedMapOf("on" to JsonPrimitive(on), "at" to JsonPrimitive(now))),
    )

    /** Сохраняет вспоминание для [key] в настройках аккаунта. */
    suspend fun setRecall(client: HappierClient, key: String, on: Boolean) =
        client.setAssistantMemoryRecall(key, on)

    /** Сохраняет режим проверки поручений для [key] в настройках аккаунта. */
    suspend fun setActionCheck(client: HappierClient, key: String, mode: ActionCheck) =
        client.setAssistantMemoryActionCheck(key, mode)

    /** Режим проверки поручений: off — выключена, shadow — только записывает,
     *  где напомнила бы, check — возвращает поручение ассистенту с напоминанием.
     *  Без записи или с неизвестным значением — shadow. */
    enum class ActionCheck(val id: String, val title: String, val subtitle: String) {
        Off("off", "Выкл", "Ассистент поручает, как раньше"),
        Shadow("shadow", "Наблюдаю", "Проверка только записывает, где напомнила бы, — ничего не останавливает"),
        Check("check", "Проверяю", "Поручение, которое противоречит вашему правилу или уже сделанной задаче, ассистент получит назад с напоминанием"),
    }

    /**
     * A missing record or an unknown mode gives Shadow, not Off.
     */
    fun actionCheckOf(settings: JsonObject?, key: String): ActionCheck {
        val id = settings["homeagentAssistantsV1"][ACTION_CHECK_FIELD][key]["mode"].str
        return ActionCheck.entries.firstOrNull { it.id == id } ?: ActionCheck.Shadow
    }

    /** Пишет выбранный режим проверки поручений — по аналогии с [withRecall],
     *  но вместо «вкл/выкл» хранит один из трёх режимов. */
    fun withActionCheck(
        settings: JsonObject,
        key: String,
        mode: ActionCheck,
        now: Long = System.currentTimeMillis(),
    ): JsonObject = withEntry(
        settings, ACTION_CHECK_FIELD, key,
        JsonObject(linkedMapOf("mode" to JsonPrimitive(mode.id), "at" to JsonPrimitive(now))),
    )

    /** Пишет [entry] в zenmerexAssistantsV1.[field] под [key], сохраняя остальные
     *  поля и ставя `v` = 1. */
    private fun withEntry(
        settings: JsonObject, field: String, key: String, entry: JsonObject,
    ): JsonObject {
        // JsonObject is read-only, so each level is copied into a LinkedHashMap that keeps key
        // order. A non-object value here is replaced by an empty object.
        val assistants = LinkedHashMap<String, JsonElement>(
            settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap()),
        )
        // Entries for other keys in this field are kept. A non-object field value is dropped.
        val entries = LinkedHashMap<String, JsonElement>(
            assistants[field] as? JsonObject ?: JsonObject(emptyMap()),
        )
        entries[key] = entry
        // Set on every write, overwriting any earlier version value.
        assistants["v"] = JsonPrimitive(1)
        assistants[field] = JsonObject(entries)
        // All other top-level settings keys pass through unchanged.
        val result = LinkedHashMap<String, JsonElement>(settings)
        result["homeagentAssistantsV1"] = JsonObject(assistants)
        return JsonObject(result)
    }

    /** Краткая сводка режима памяти для строки режима. */
    fun summary(
        running: Engine, reach: Assistants.MemoryMode, recall: Boolean, check: ActionCheck,
    ): String = buildList {
        // Example: Classic and Own give "Классическая память · свои разговоры". For V2 no engine
        // word is added.
        if (running == Engine.Classic) add("${Engine.Classic.title} память")
        add(
            when (reach) {
                Assistants.MemoryMode.Off -> "без прошлых разговоров"
                Assistants.MemoryMode.Own -> "свои разговоры"
                Assistants.MemoryMode.Machine -> "все чаты компьютера"
            },
        )
        // Recall and check flags appear only under V2, and Off adds nothing. Example: V2, Machine,
        // recall on and Check give "все чаты компьютера · вспоминает сама · проверяет поручения".
        if (running == Engine.V2) {
            if (recall) add("вспоминает сама")
            if (check == ActionCheck.Shadow) add("наблюдает за поручениями")
            if (check == ActionCheck.Check) add("проверяет поручения")
        }
    }.joinToString(" · ")
}
