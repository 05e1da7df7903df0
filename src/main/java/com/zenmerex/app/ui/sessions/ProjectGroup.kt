package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

/**
 * Проект на машине со своими сессиями; [lastActivity] — самая поздняя активность среди них.
 */
private data class ProjectGroup(
    val key: String,
    val machineId: String?,
    val path: String?,
    val name: String,
    val host: String?,
    val sessions: List<SessionInfo>,
) {
    /**
     * An empty session list yields 0L instead of throwing.
     */
    val lastActivity: Long get() = sessions.maxOfOrNull { it.lastActivityAt } ?: 0L
}
