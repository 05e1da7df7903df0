package com.zenmerex.app.ui.memory

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.Connectome

/** The kind of an engram as its badge at the end of a row; nothing when the kind is unknown. */
@Composable
internal fun engramKindLabel(kind: Connectome.Kind?) {
    if (kind != null) EngramBadge(kind, 24.dp)
}
