/*
 * Loads the runs of one automation, sorts them newest first and shows them in a sheet. A failure
 * shows an error instead of the list, and until the load ends a loading line shows. An empty
 * result gets its own message. Rows come from one builder made over the sorted list, the client,
 * the automation and the collected sessions, and the LazyColumn calls it with each index.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.LocalExtraColors

/** Все запуски расписания, свежие первыми; запуск со своим чатом открывает его. */
@Composable
fun RunHistorySheet(
    client: HappierClient,
    automation: HappierClient.Automation,
    onClose: () -> Unit,
    onOpenSession: (String) -> Unit,
) {
    val sessions = client.sessions.collectAsState()
    var runs by remember { mutableStateOf<List<HappierClient.AutomationRun>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on the id, so it reruns and reloads when the sheet is given another
    // automation.
    LaunchedEffect(automation.id) {
        // Runs not yet started sort by scheduledAt, so a run started at 10 and one only scheduled
        // for 12 come out as the 12 run first, then the 10 run.
        runCatching { client.automationRuns(automation.id) }
            .onSuccess { runs = it.sortedByDescending { r -> r.startedAt ?: r.scheduledAt } }
            .onFailure { error = ErrorText.of(it, "История не загрузилась") }
    }
    val extra = LocalExtraColors.current
    AdaptiveSheet(onClose) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            AppText("Запуски «${automation.name}»", Modifier.padding(4.dp), style = MaterialTheme.typography.titleLarge)
            // runs is copied to a local val so the when branches can smart-cast it from the
            // delegated state.
            val list = runs
            when {
                error != null -> AppText(error!!, Modifier.padding(4.dp), color = MaterialTheme.colorScheme.error)
                list == null -> AppText("Загружаю…", Modifier.padding(4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                list.isEmpty() -> AppText("Запусков ещё не было", Modifier.padding(4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> {
                    val row = RunHistoryItem(list, client, automation, extra, list, sessions, onOpenSession)
                    // The list height is capped at 520dp so a long history scrolls inside the
                    // sheet.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 520.dp)) {
                        itemsIndexed(list, key = { _, r -> r.id }) { i, _ -> row(this, i) }
                    }
                }
            }
        }
    }
}
