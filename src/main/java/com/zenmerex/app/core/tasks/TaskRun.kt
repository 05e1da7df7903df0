package com.zenmerex.app.core.tasks

/**
 * Доступ сессии к задаче (`runs[]`).
 */
data class TaskRun(val sessionId: String, val at: Long, val by: String?)
