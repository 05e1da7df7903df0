package com.zenmerex.app.notify

import kotlinx.coroutines.CoroutineScope

/**
 * Posts the notification for a message event of a session.
 */
internal class MessageNotifier(
    private val notifier: AgentNotifier,
    private val event: AgentEvent,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A non-Message event throws ClassCastException here, so notifyMessage is never reached.
        val msg = event as AgentEvent.Message
        notifier.notifyMessage(msg.session, msg.caughtUp)
    }
}
