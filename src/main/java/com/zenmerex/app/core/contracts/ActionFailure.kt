/*
 * Describes why an action failed; retryable is false unless set.
 */
package com.zenmerex.app.core.contracts

data class ActionFailure(
    val kind: ActionFailureKind,
    val message: String,
    val retryable: Boolean = false,
)
