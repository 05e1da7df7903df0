package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextButton

/** The magnifier at the start of the store's search field. */
@Composable
fun SearchGlyph() {
    Icon(Icons.Outlined.Search, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A cross that empties a field. */
@Composable
fun IconClear(onClick: () -> Unit) {
    IconButton(onClick = onClick, icon = { Icon(Icons.Outlined.Close, contentDescription = "Очистить") })
}

/** A spinner in a box of its own size, for a card that waits. */
@Composable
fun ContainedLoader() {
    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(32.dp), strokeWidth = 3.dp)
    }
}

/** The "opens outside" mark for a link to a server's site. */
@Composable
fun ExternalIcon() {
    Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = "Открыть сайт")
}

/**
 * The found servers of the store as rows, with "more" while the machine has more than are
 * loaded (the server's matched count, else its total).
 */
@Composable
fun ServerSection(
    all: List<MachineConnectors.StoreItem>,
    s: MachineConnectors.Store,
    store: StoreState,
    machine: MachineInfo?,
    onCard: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        all.forEachIndexed { i, item ->
            if (i > 0) RowDivider(inset = true)
            StoreRow(item, onCard)
        }
        if (machine != null && all.size < (s.matched ?: s.total)) {
            RowDivider()
            TextButton(onClick = { store.loadMore(machine.id) }, modifier = Modifier.fillMaxWidth().padding(4.dp), enabled = !store.loading) {
                AppText(if (store.loading) "Загружаю…" else "Ещё")
            }
        }
    }
}
