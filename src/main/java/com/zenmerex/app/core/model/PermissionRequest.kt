package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

/** Ожидающий запрос разрешения от агента. */
data class PermissionRequest(
    val id: String,
    val tool: String,
    val arguments: JsonObject?,
    val createdAt: Long,
) {
    /**
     * Это не опасное действие, а вопрос — сессия ждёт ответа, а не подтверждения.
     * ExitPlanMode — утверждение плана (approve/reject), тоже ответ.
     * Отличаем по tool.
     */
    val isQuestion get() = tool in QUESTION_TOOLS

    companion object {
        /** Итог, когда агент ушёл, не дождавшись нашего ответа. */
        const val ABANDONED = "Агент остановился, не дождавшись ответа — откройте чат, чтобы продолжить"

        /**
         * Both spellings of each tool name are listed because matching is exact and
         * case-sensitive; any other tool counts as a permission prompt.
         */
        private val QUESTION_TOOLS = setOf(
            "AskUserQuestion",
            "ask_user_question",
            "ExitPlanMode",
            "exit_plan_mode",
        )
    }
}
