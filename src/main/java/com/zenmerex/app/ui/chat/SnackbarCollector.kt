/*
 * Shows each string collected from a flow as a snackbar.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(
    private val snackbar: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until dismissal, so later values wait their turn.
        snackbar.showSnackbar(value)
    }
}
