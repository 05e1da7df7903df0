/*
 * Awaits the delete callback, stores its error text or null, then clears busy.
 */
package com.zenmerex.app.ui.assistants

private suspend fun runFactDelete(onDelete: suspend () -> String?, error: androidx.compose.runtime.MutableState<String?>, busy: androidx.compose.runtime.MutableState<Boolean>) {
        error.value = onDelete()
        busy.value = false
    }
