package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.neural.ProviderSelection
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * «Придумать с помощью нейросети»: раздел «Кто ты» для ассистента сочиняет нейросеть на компьютере
 * через RPC [ASK].
 */
object PersonaDraft {
    private const val ASK = "zenmerex.neural.ask"
    private const val TIMEOUT_MS = 120_000L

    /** Запас сверх [TIMEOUT_MS] на ожидание ответа RPC. */
    private const val ANSWER_GRACE_MS = 15_000L

    private const val LIVELY_TONE =
        "живой и тёплый: ассистент зовёт человека по имени, радуется вместе с ним, шутит к месту и ставит смайлики"

    /** Максимальная длина текста «Кто ты». */
    const val MAX = 2_000

    /** Строка-обёртка блока кода Markdown. */
    private val fence = Regex("^```[A-Za-z0-9_-]*\\s*$")

    /** Промпт для нейросети: имя ассистента и, если есть, черновик человека. */
    fun prompt(name: String, draft: String): String = buildString {
        appendLine("Ты помогаешь человеку создать постоянного ИИ-ассистента в приложении ZenmeRex: это один бесконечный чат,")
        appendLine("ассистент помнит договорённости, предпочтения и планы человека. Имя ассистента — «${name.trim().ifBlank { "Ассистент" }}».")
        appendLine()
        if (draft.isBlank()) {
            appendLine("Придумай ему цельный, живой характер, который подходит к имени (пол тоже выбери по имени).")
            appendLine("Тон — $LIVELY_TONE.")
        } else {
            appendLine("Человек сам набросал, каким должен быть ассистент:")
            appendLine("<<<")
            appendLine(draft.trim())
            appendLine(">>>")
            appendLine("Сохрани его замысел и всё, что он написал (пол, роль, тон, задачи), ничего не противоречь ему;")
            appendLine("дополни недостающее и сформулируй ясно.")
            appendLine("Если о тоне человек ничего не написал, тон — $LIVELY_TONE.")
        }
        appendLine()
        appendLine("Напиши раздел «Кто ты» для инструкций ассистента: 8–15 строк по-русски, обращаясь к ассистенту на «ты»")
        appendLine("или описывая его в третьем лице, как в образце. Строки по образцу (каждый пункт — одна-две фразы):")
        appendLine()
        appendLine("Пол: …")
        appendLine()
        appendLine("Стиль общения: на «ты» или на «вы», как зовёт человека, тон, шутки и смайлики.")
        appendLine()
        appendLine("Качества: …")
        appendLine()
        appendLine("Деятельность: чем помогает человеку.")
        appendLine()
        appendLine("Стиль работы: как подходит к задачам.")
        appendLine()
        appendLine("Не соглашается автоматически: когда и как возражает и предлагает лучший вариант.")
        appendLine()
        append("Ответь только этим текстом — без заголовка, вступления, пояснений и Markdown-разметки.")
    }

    /**
     * Оставляет только само описание: без `````-обёрток и без пустых строк и Markdown-заголовков
     * в начале; длина — не больше [MAX].
     */
    fun clean(output: String): String {
        val lines = output.replace("\r\n", "\n").trim().lines().toMutableList()
        // Fence lines are dropped anywhere in the text, and matching the trimmed line also catches
        // indented fences.
        lines.removeAll { fence.matches(it.trim()) }
        // Only leading blank lines and headings go; headings further down stay.
        while (lines.isNotEmpty() && (lines.first().isBlank() || lines.first().trimStart().startsWith("#"))) {
            lines.removeAt(0)
        }
        // Three or more newlines collapse to one blank line, e.g. "a\n\n\n\nb" becomes "a\n\nb".
        // Cutting to MAX can leave trailing whitespace, hence the final trim.
        return lines.joinToString("\n").trim().replace(Regex("\n{3,}"), "\n\n").take(MAX).trim()
    }

    /** Просит нейросеть сочинить «Кто ты». */
    suspend fun generate(
        client: HappierClient,
        machineId: String,
        name: String,
        draft: String,
        agentId: String = AgentKind.claude.id,
        provider: ProviderSelection? = null,
    ): String {
        // Если ассистента на компьютере точно нет — сразу понятная ошибка; сбой самой проверки
        // не мешает задать вопрос.
        val label = titleOf(agentId)
        // Only an explicit "not available" answer stops the request; a thrown error or an
        // unparsable reply becomes null and the question is still asked.
        runCatching { detect(client, machineId, agentId) }.getOrNull()
            ?.let { if (!it.available) error("На этом компьютере нет $label — установите его в «Настройки → Компьютеры»") }

        // With no provider, the "provider" key is left out of the request entirely.
        val body = if (provider == null) {
            jsonOf("agentId" to agentId, "prompt" to prompt(name, draft), "timeoutMs" to TIMEOUT_MS)
        } else {
            jsonOf(
                "agentId" to agentId,
                "prompt" to prompt(name, draft),
                "timeoutMs" to TIMEOUT_MS,
                "provider" to provider.toJson(),
            )
        }
        val result = try {
            // The wait is the machine-side timeout plus a 15 s grace (120 000 + 15 000 = 135 000
            // ms), so the machine can report its own "timeout" error before this call gives up.
            client.machineRpc(machineId, ASK, body, TIMEOUT_MS + ANSWER_GRACE_MS)
        } catch (e: Exception) {
            // Компьютер со старой версией ZenmeRex не знает этого вызова.
            if (MachineRetry.lacks(e)) error("Этот компьютер ещё не умеет писать характер в клетке — обновите ZenmeRex на нём") else throw e
        }
        // Cleaning runs before the blank check, so a reply made only of fences or headings counts
        // as empty.
        val text = result["text"].str?.let(::clean).orEmpty()
        // A missing ok is treated as failure, and so is ok with empty text.
        if (result["ok"].bool != true || text.isBlank()) {
            error(failure(result["error"].str, result["message"].str, label))
        }
        return text
    }

    fun titleOf(agentId: String): String = AgentKind.of(agentId)?.title ?: agentId

    /** Текст ошибки для пользователя по коду ошибки и сообщению от компьютера. */
    internal fun failure(error: String?, message: String?, title: String = "Claude"): String {
        // Only the else branch uses this: the last non-blank line of the message, cut to 200
        // characters.
        val detail = message?.trim()?.lines()?.lastOrNull { it.isNotBlank() }?.take(200)
        return when (error) {
            "refused" -> "$title не запустился в клетке: ${AssistantSandbox.reasonText((message ?: "").trim())}"
            "timeout" -> "$title не успел ответить — попробуйте ещё раз"
            "unavailable" -> "Компьютер ещё не готов — попробуйте через минуту"
            "unknown_agent" -> "На этом компьютере нет $title — установите его в «Настройки → Компьютеры»"
            "unknown_provider" -> "Этот компьютер не знает выбранный сервис моделей — обновите ZenmeRex на нём"
            else -> detail?.let { "$title не ответил: $it" } ?: "$title ничего не ответил"
        }
    }

    /** Сведения об ассистенте на компьютере; null — если ответ не удалось разобрать. */
    private suspend fun detect(
        client: HappierClient,
        machineId: String,
        agentId: String,
    ): AgentTools.Found? {
        val result = client.machineRpc(
            machineId,
            "capabilities.detect",
            jsonOf("requests" to JsonArray(listOf(jsonOf("id" to "cli.$agentId")))),
            30_000L,
        )
        // A reply that is not an object, or has no results object, yields null, which generate
        // treats like a failed check.
        val json = result as? JsonObject ?: return null
        val results = json["results"] as? JsonObject ?: return null
        return AgentTools.parseFound(results["cli.$agentId"])
    }

    /** Состояние поля «Кто ты» в форме ассистента. */
    data class Field(
        val text: String = "",
        /** Последний собственный текст; его и возвращает откат. null — генерации не было. */
        val own: String? = null,
        val busy: Boolean = false,
        val error: String? = null,
    ) {
        /** Собственный текст, если он сохранён, иначе текущий. */
        val source: String get() = own ?: text

        /** Откат возможен, когда есть свой текст и генерация не идёт. */
        val canUndo: Boolean get() = own != null && !busy

        /**
         * A manual edit drops own, so the typed text becomes the new baseline and undo is
         * disabled.
         */
        fun edited(t: String): Field = Field(t.take(MAX))

        fun started(): Field = copy(busy = true, error = null)

        fun generated(result: String): Field =
            Field(text = result.take(MAX), own = source)

        fun failed(message: String): Field = copy(busy = false, error = message)

        /** Возвращает собственный текст и сбрасывает остальное состояние. */
        fun undone(): Field = Field(text = own ?: text)
    }
}
