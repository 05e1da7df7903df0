package com.zenmerex.app.core.assistants

/** Вызов к помощнику: сессия, причина и время. */
data class PresenceCall(val sessionId: String, val reason: String, val at: Long)
