/*
 * Renders the store tab's title, a clear button, a catalog-loading header and the result rows with
 * a trailing row for fetching more. The shared StoreState holds the query, which Clear empties,
 * and the loading flag, which Results reads to choose between a waiting row and the load-more
 * action that calls loadMore with the machine id.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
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
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton

// Composable pieces of the store tab: the title, the clear button, the catalog header and
// the results list with its load-more row.
@Composable
private fun Title(store: MachineConnectors.Store?) {
    // A null store or a null total both give 0, which selects the plain title without a number.
    val count = store?.total ?: 0
    // The count passes through grouped for display, and ruPlural picks the noun form that fits it.
    AppText(if (count > 0) "Поиск среди ${grouped(count)} ${count.ruPlural("сервера", "серверов", "серверов")}" else "Поиск серверов", maxLines = 1)
}

@Composable
private fun Clear(s: StoreState) =
    IconButton(onClick = { s.query = "" }) { Icon(Icons.Filled.Close, null) }

@Composable
private fun InfoHeader(info: MachineInfo?) = Column(Modifier.padding(16.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With no MachineInfo, the host part of the text is left empty.
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); AppText("Загружаю каталог на ${info?.host ?: ""}", Modifier.padding(start = 12.dp), style = MaterialTheme.typography.titleMedium)
    }
    AppText("В первый раз компьютер скачивает весь каталог MCP Registry — это пара минут. Дальше он берёт только новое и работает без интернета на том, что уже есть.", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun Results(list: List<MachineConnectors.StoreItem>, store: MachineConnectors.Store, s: StoreState, info: MachineInfo?, onOpen: (String) -> Unit) = Column(Modifier.padding(vertical = 6.dp)) {
    list.forEach { StoreRow(it, onOpen) }
    // The extra row appears only while matched exceeds the items shown: matched 120 with 50 rows
    // shows it, and a null matched counts as 0 and hides it. A tap with null info does nothing.
    if ((store.matched ?: 0) > list.size) if (s.loading) Waiting("Загружаю…") else ActionRow("Показать ещё", Icons.Outlined.Search) { info?.let { s.loadMore(it.id) } }
}
