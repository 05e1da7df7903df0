package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject

// The chat screen's state, read and written through these by the row renderers and actions that
// hold its State objects rather than their values.

internal fun sessionIdOf(sessionId: State<String?>): String? = sessionId.value

internal fun jumpTargetOf(jumpTarget: State<Long?>): Long? = jumpTarget.value

internal fun chatScreenBodySessions(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

internal fun chatScreenBodyAccountSettings(accountSettings: State<JsonObject>): JsonObject = accountSettings.value

internal fun chatScreenBodySetScheduleOpen(scheduleOpen: MutableState<Boolean>, open: Boolean) { scheduleOpen.value = open }

/** Selection mode starts with [keys]; an empty set leaves it. */
internal fun setSelection(selecting: MutableState<Set<String>>, keys: Set<String>) { selecting.value = keys }

/** Adds [key] to the selection, or takes it out when it is there. */
internal fun toggleSelection(selecting: MutableState<Set<String>>, key: String) {
    selecting.value = if (key in selecting.value) selecting.value - key else selecting.value + key
}
