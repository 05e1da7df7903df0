package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient

/** Splits [theme] through a "split" theme edit. */
private suspend fun splitTheme(
    client: HappierClient,
    machineId: String,
    theme: Connectome.Theme,
) {
    // Only the theme's own id is passed; unlike merge, split names no second theme.
    Connectome.editTheme(client, machineId, "split", theme.id)
}
