package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient

/** Saves the trimmed name for [theme]; a blank name is sent as null. */
private suspend fun nameThemeFromSheet(
    client: HappierClient,
    machineId: String,
    theme: Connectome.Theme,
    name: MutableState<String>,
) {
    // Whitespace-only input trims to empty and becomes null, so "  " sends null while " Sea "
    // sends "Sea".
    val nm = name.value.trim().takeIf { it.isNotEmpty() }
    Connectome.nameTheme(client, machineId, theme.id, nm)
}
