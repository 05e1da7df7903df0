package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Runs a schedule-mutating action, surfacing a failure via the error banner
 * and always reloading afterwards (on success or failure).
 */
private suspend fun runScheduleAction(
    block: suspend () -> Unit,
    error: MutableState<String?>,
    reload: MutableIntState,
) {
    runCatching { block() }
        .onFailure { error.value = it.message ?: "Не получилось" }
    // Still runs after a failure, because runCatching has absorbed it.
    reload.intValue = reload.intValue + 1
}
