package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient

/** Sends a "reset" edit for a theme to the connectome. */
suspend fun resetTheme(client: HappierClient, machineId: String, reset: String) {
    // The action is always the literal "reset"; the caller's string goes as the edit's value.
    Connectome.editTheme(client, machineId, "reset", reset)
}
