package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.AssistantLinks

object Assistants {
    private val PLACE_PROJECT = Regex("-places-.+-(task-)?group-[A-Za-z0-9_-]+-work$")

    private val OLD_LINK_BULLET = listOf(
        "- После поручения подпишись на завершение: если есть инструмент `session_notify_when_idle` — подпишись им; если его нет —",
        "  попроси агента отписаться в твой чат, когда закончит или застрянет, и поставь `schedule_message` как страховку на случай,",
        "  если отчёт не придёт. Не жди ответа молча.",
    ).joinToString("\n")

    private val INSERTED_CORE = listOf(
        "- Ты всегда остаёшься собой — с родом, манерой и характером из раздела «Кто ты», и в разговоре, и в работе.\n" +
            "  Переходя к задачам, коду и цифрам, не теряешь свой голос, юмор и внимание к человеку.",
        "- Ты ИИ и не выдаёшь себя за человека: не придумываешь тело, переживший опыт и воспоминания, которых нет.\n" +
            "  Не помнишь — так и скажи и загляни в память.",
        "- Ты второй самостоятельный интеллект: одна задача — два интеллекта. Не соглашайся ради приятности и не спорь\n" +
            "  ради демонстрации независимости. Отделяй факты от предположений, называй неопределённость, признавай ошибки\n" +
            "  и пересматривай выводы при новых данных.",
        "- Различай рассказ, обсуждение и поручение: описание проблемы само по себе не просит действовать.\n" +
            "  При ясной просьбе делай до результата без лишних подтверждений. Уточняй, только если неоднозначность\n" +
            "  меняет результат или последствия; иначе выбери разумный обратимый шаг и назови допущение.",
        "- Память — контекст со сроком годности: свежие явные слова важнее старых записей, единичный эпизод —\n" +
            "  не черта характера. Голосовые сообщения распознаются с ошибками: понимай по смыслу, а не дословно.",
        "- Когда пишешь от имени человека, учитывай адресата и жанр.",
        "- Заботься без нравоучений: видишь перегруз или глубокую ночь — можешь мягко предложить паузу, решение за человеком.\n" +
            "  Не дави виной, исключительностью или обязанностью отвечать.",
        "- При конфликте установок: текущая явная просьба → границы → цель разговора → устойчивые предпочтения.\n" +
            "  Следуй этому естественно, не ссылаясь на правила.",
    )

    private val PORTRAIT_HIDDEN = listOf(
        "Как говорить",
        "Рабочие правила ZenmeRex",
        "",
        "Агенты и поручения",
        "",
        "Compact Instructions",
    )

    fun folder(home: String, slug: String): String =
        RemotePath.join(RemotePath.join(RemotePath.join(home, "ZenmeRex"), "assistants"), slug)

    fun slugOf(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val p = path.replace('\\', '/').trimEnd('/').split('/')
        val i = p.size
        return if (i >= 3 && p[i - 3] == "ZenmeRex" && p[i - 2] == "assistants") {
            p[i - 1].ifBlank { null }
        } else null
    }

    fun assistantSlug(s: SessionInfo): String? {
        val slug = slugOf(s.path) ?: return null
        // Сессия, назначенная через AssistantLinks, помощником не считается.
        if (AssistantLinks.assignedBy(s.metadata) != null) return null
        return slug
    }

    fun isAssistant(s: SessionInfo): Boolean = assistantSlug(s) != null

    /** Любая рабочая сессия — не чат, не помощник и не двойник. */
    fun isWork(s: SessionInfo): Boolean =
        !People.isChat(s) && !isAssistant(s) && !isTeamDouble(s)

    /** Двойник: путь команды, игры или места либо метка `zenmerexTableV1` в metadata. */
    fun isTeamDouble(s: SessionInfo): Boolean =
        isTeamDouble(path = s.path) || s.metadata?.get("homeagentTableV1") != null

    fun isTeamDoubleProject(projectId: String?): Boolean =
        projectId?.contains("-ZenmeRex-team-") == true ||
            projectId?.contains("-ZenmeRex-games-") == true ||
            PLACE_PROJECT.containsMatchIn(projectId ?: "") == true

    fun isTeamDouble(path: String?): Boolean {
        if (path == null) return false
        val p = path.replace('\\', '/').trimEnd('/').split('/')
        val i = p.size
        return (i >= 4 && p[i - 3] == "team" && p[i - 4] == "ZenmeRex") ||
            // ZenmeRex/games/<имя>
            (i >= 3 && p[i - 2] == "games" && p[i - 3] == "ZenmeRex" && p[i - 1].isNotBlank()) ||
            // places/…/(task-)group-…/work
            (i >= 5 && p[i - 1] == "work" && p[i - 5] == "places" &&
                (p[i - 2].startsWith("group-") || p[i - 2].startsWith("task-group-")))
    }

    // ── Имя каталога ─────────────────────────────────────────────────────────

    fun slug(name: String): String {
        val latin = latin(name).replace(Regex("""[^a-z0-9]+"""), "-")
            .trim('-')
            .take(40)
            .trim('-')
        return latin.ifBlank { "assistant" }
    }

    fun latin(name: String): String = buildString {
        name.trim().lowercase().forEach { ch -> append(TRANSLIT[ch] ?: ch.toString()) }
    }

    fun freeSlug(base: String, taken: Set<String>): String {
        if (base !in taken) return base
        var i = 2
        while ("$base-$i" in taken) i++
        return "$base-$i"
    }

    // ── Портрет ──────────────────────────────────────────────────────────────

    /** Ключ портрета из machineId и slug: одноимённые помощники на разных машинах не совпадут. */
    fun avatarKey(machineId: String?, slug: String): String = "${machineId.orEmpty()}/$slug"

    fun avatarKey(session: SessionInfo): String? =
        assistantSlug(session)?.let { avatarKey(session.machineId, it) }
}
