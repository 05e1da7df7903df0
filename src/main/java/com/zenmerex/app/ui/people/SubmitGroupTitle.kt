package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient

/** Переименовывает группу; если после нормализации названия нет, бросает ошибку. */
internal suspend fun submitGroupTitle(client: HappierClient, sessionId: String, title: String) {
    // A title that normalizes to null throws IllegalStateException, so renameGroup is never
    // called.
    val t = PeopleGroups.normalizeTitle(title) ?: error("Назовите группу")
    client.renameGroup(sessionId, t)
}
