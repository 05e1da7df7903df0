package com.zenmerex.app.core.contracts

/** Result of an action: completed, queued, cancelled, unavailable or failed. */
sealed interface ActionOutcome<out T> {
    data class Completed<T>(val value: T) : ActionOutcome<T>
    /**
     * Since T is covariant, the Nothing-typed variants can be assigned to any ActionOutcome<T>.
     */
    data class Queued(val operationId: String) : ActionOutcome<Nothing>
    data object Cancelled : ActionOutcome<Nothing>
    data class Unavailable(val reason: ActionFailure) : ActionOutcome<Nothing>
    data class Failed(val reason: ActionFailure) : ActionOutcome<Nothing>
}
