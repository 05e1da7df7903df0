/*
 * Sends the current text to the save callback, storing its error or null.
 */
package com.zenmerex.app.ui.assistants

private suspend fun runFactSave(onSave: suspend (String) -> String?, text: androidx.compose.runtime.MutableState<String>, error: androidx.compose.runtime.MutableState<String?>, busy: androidx.compose.runtime.MutableState<Boolean>) {
        error.value = onSave(text.value)
        // Busy clears only after the save call returns.
        busy.value = false
    }
