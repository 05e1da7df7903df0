/*
 * Suspend block that passes a done event to the notifier, ignoring its scope.
 */
package com.zenmerex.app.notify

import kotlinx.coroutines.CoroutineScope

/**
 * Posts the notification for a "done" event.
 */
internal class DoneNotifier(
    private val notifier: AgentNotifier,
    private val event: AgentEvent,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The event must be Done, or the cast throws.
        notifier.notifyDone(event as AgentEvent.Done)
    }
}
