package com.zenmerex.app.ui.people

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class PeopleOutboxLaterTimer(
    private val ms: Long,
    private val outbox: PeopleOutbox,
    private val sessionId: String,
    private val timer: Ref.ObjectRef<Job>,
) {
    suspend operator fun invoke() {
        // A zero or negative ms returns at once.
        delay(ms)
        // Only drop the entry if it is still this timer; a newer one may have
        // replaced it in the meantime.
        synchronized(outbox.workers) {
            // timer.element must be set before the delay ends; otherwise this throws inside the
            // lock and resume is never reached.
            if (outbox.timers[sessionId] === (timer.element
                    ?: throw UninitializedPropertyAccessException("lateinit property timer has not been initialized"))
            ) outbox.timers.remove(sessionId)
        }
        outbox.resume(sessionId)
    }
}
