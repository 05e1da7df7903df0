package com.zenmerex.app.ui.tasks

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.tasks.TaskItem

/**
 * Кто ведёт задачи. Владельца задачи сопоставляем с ассистентом по sessionId, иначе по slug
 * и machineId; значение `by` — «Вы» для приложения, ассистент по id сессии либо «Компьютер»
 * для cli/демона.
 */
class TaskPeople(
    private val sessions: Map<String, SessionInfo>,
    private val assistants: List<Assistants.Assistant>,
) {
    /** Ассистент-владелец задачи, или null, если такого нет. */
    fun owner(task: TaskItem): Assistants.Assistant? {
        val taskOwner = task.owner
        // An exact session id match wins. Otherwise the assistant is matched by slug plus
        // machineId, but only when the record names an assistant, so a null slug never matches. If
        // neither rule finds an assistant, the result is null and callers fall back to the
        // record's own label.
        return assistants.firstOrNull { it.session.id == taskOwner.sessionId }
            ?: assistants.firstOrNull { assistant ->
                taskOwner.assistant != null && assistant.slug == taskOwner.assistant && assistant.session.machineId == taskOwner.machineId
            }
    }

    /** Имя ассистента-владельца (или лейбл из записи, или нейтральное «Ассистент»). */
    fun ownerName(task: TaskItem): String =
        owner(task)?.name ?: task.owner.name ?: "Ассистент"

    /** Имя для поля `by` — «Вы», ассистент по id сессии, иначе «Компьютер»/нейтрально. */
    fun who(by: String, task: TaskItem? = null): String = when {
        by == "app" -> "Вы"
        by == "cli" || by.startsWith("daemon:") -> "Компьютер"
        else ->
            assistants.firstOrNull { it.session.id == by }?.name
                ?: task?.owner?.takeIf { it.sessionId == by }?.let { it.name ?: "Ассистент" }
                ?: sessions[by]?.title?.takeIf { it.isNotBlank() }
                ?: "Ассистент"
    }

    /** Заголовок сессии, или null, если сессии нет или заголовок пустой. */
    fun runTitle(sessionId: String): String? =
        sessions[sessionId]?.title?.takeIf { it.isNotBlank() }
}
