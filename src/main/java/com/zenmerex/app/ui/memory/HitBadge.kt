package com.zenmerex.app.ui.memory

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.memory.Connectome

/** Бейдж вида для строки результата; без вида ничего не рисуется. */
@Composable
private fun HitBadge(kind: Connectome.Kind?) {
    // Same 22.dp size as the badge in engram list rows.
    if (kind != null) EngramBadge(kind, 22.dp)
}
