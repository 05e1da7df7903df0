/*
 * Finds a display name for an id, first in the loaded names map and then in the session's member
 * list.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People

/** Поиск имени: сначала среди загруженных имён, затем среди участников сессии. */
internal class NameLookup(
    private val session: SessionInfo,
    private val names: State<Map<String, String>>,
) : (String) -> String? {
    override fun invoke(id: String): String? {
        val cached = names.value[id]?.takeIf(String::isNotBlank)
        // A blank cached name counts as missing, and the result is null when neither source has
        // the id.
        return cached ?: People.members(session.metadata).find { it.id == id }?.name
    }
}
