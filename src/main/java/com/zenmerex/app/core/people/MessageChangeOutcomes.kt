package com.zenmerex.app.core.people

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome

/**
 * Maps a stored message-change outcome to an action outcome: waiting becomes
 * queued, done becomes completed, anything else becomes a failure.
 */
fun MessageChanges.Outcome.actionOutcome(request: MessageChanges.Request): ActionOutcome<Unit> = when {
    // `waiting` is checked before `done`, so an outcome flagged as both is reported as queued.
    waiting -> ActionOutcome.Queued(request.key)
    done -> ActionOutcome.Completed(Unit)
    else -> ActionOutcome.Failed(ActionFailure(
        ActionFailureKind.Unknown,
        error ?: "Не удалось удалить сообщение",
    ))
}
