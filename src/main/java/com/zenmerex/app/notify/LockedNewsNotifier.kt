package com.zenmerex.app.notify

import kotlinx.coroutines.CoroutineScope

/**
 * Locked path: reads the friend news for the message's session and, when there is any,
 * posts the locked notification. A failed read posts nothing.
 */
internal class LockedNewsNotifier(
    private val notifier: AgentNotifier,
    private val event: AgentEvent,
    private val lockedFrom: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The cast sits inside runCatching, so a non-Message event gives null and nothing is
        // posted.
        val news = runCatching { notifier.watcher.friendNewsToTell((event as AgentEvent.Message).session.id) }.getOrNull()
        if (news != null && news.messages.isNotEmpty()) {
            val message = event as AgentEvent.Message
            // The third argument is true when the session is quiet, already caught up, or not
            // ringing now for news.calling.
            notifier.notifyLocked(
                event,
                lockedFrom,
                !(!notifier.watcher.quietFor(message.session) &&
                    !message.caughtUp &&
                    notifier.watcher.ringsNow(message.session.id, roomIds = news.calling)),
            )
        }
    }
}
