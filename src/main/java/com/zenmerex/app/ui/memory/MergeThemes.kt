package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient

/** Merges [t] into [theme] through a "merge" theme edit. */
private suspend fun mergeThemes(
    client: HappierClient,
    machineId: String,
    theme: Connectome.Theme,
    t: Connectome.Theme,
) {
    // The target theme.id comes before t.id, the theme being merged into it.
    Connectome.editTheme(client, machineId, "merge", theme.id, t.id)
}
