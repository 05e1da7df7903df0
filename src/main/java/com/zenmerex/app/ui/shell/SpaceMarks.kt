package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.UnreadCounter
import com.zenmerex.app.ui.apps.appsMark

/**
 * Each chat space's mark from its chats that are not archived and are unread ([UnreadCounter]): their unread
 * rows as the count, a dot for one unread with no count; Apps gets its mini-apps' sum ([appsMark]).
 */
fun chatMarks(sessions: Collection<SessionInfo>, counts: Map<String, Int>): Map<Space, SpaceMark> {
    val marks = sessions.filter { !it.inArchive && UnreadCounter.unread(it, counts) }
        .groupBy {
            when {
                Assistants.isAssistant(it) -> Space.Assistants
                People.isChat(it) -> Space.People
                Assistants.isWork(it) -> Space.Work
                else -> null
            }
        }
        .mapNotNull { (space, chats) -> space?.to(SpaceMark(chats.sumOf { counts[it.id] ?: 0 }, chats.any { (counts[it.id] ?: 0) <= 0 })) }
        .toMap()
    return marks + (Space.Apps to appsMark(marks))
}
