package com.zenmerex.app.core.tasks

/**
 * Кто ведёт задачу сейчас (`owner`): сессия и давший её срез.
 */
data class TaskOwner(
    val sessionId: String,
    val name: String?,
    val assistant: String?,
    val machineId: String?,
)
