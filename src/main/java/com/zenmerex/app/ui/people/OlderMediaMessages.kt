/*
 * Decodes older message rows into people messages, reusing a per-row cache keyed by row id.
 * Messages come back ordered by seq and passed through shownMessages for this session and the
 * current settings. Every cache read and write locks on the map itself.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys

import kotlinx.serialization.json.JsonObject

/** Старые сообщения с медиа: расшифровка кэшируется по ревизии строки и времени её обновления. */
internal suspend fun olderMediaMessages(
    rows: List<RawMessage>,
    sessionId: String,
    olderOpened: MutableMap<String, Pair<Pair<Long?, Long>, People.Message?>>,
    directory: PeopleKeys.Directory?,
    chatId: String,
    me: State<People.Profile?>,
    settings: State<JsonObject?>,
): List<People.Message> {
    // Sorting by seq with id as tie-breaker gives one fixed order whatever order the rows arrive
    // in.
    val decoded = rows.mapNotNull { row ->
        val signature = row.rowRevision to row.updatedAt
        // A cached entry counts only if its (rowRevision, updatedAt) pair matches, so a row whose
        // revision or update time changed is decoded again and overwrites its entry.
        val message = synchronized(olderOpened) { olderOpened[row.id]?.takeIf { it.first == signature }?.second }
            ?: People.messages(listOf(row), me.value?.id, directory, chatId).firstOrNull()
                .also { synchronized(olderOpened) { olderOpened[row.id] = signature to it } }
        // Rows that decode to null are dropped by mapNotNull.
        message
    }.sortedWith(compareBy<People.Message> { it.seq }.thenBy { it.id })
    return People.shownMessages(decoded, sessionId, settings.value)
}
