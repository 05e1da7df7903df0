package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState

/** Passes the trimmed name to [onSave], then leaves the busy state. */
private suspend fun saveThemeName(
    onSave: suspend (String) -> Unit,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    onSave(name.value.trim())
    // busy is cleared only after onSave returns; if it throws, busy stays true.
    busy.value = false
}
