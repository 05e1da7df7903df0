/*
 * Keeps a list of side-set names in Compose state and syncs it. Extension functions add or remove
 * a name by replacing the list held in the MutableState, and a private launcher sends the current
 * list to syncSideSets in a coroutine. A number-to-word helper and a section header composable
 * complete the file.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Убирает набор из списка сторонних наборов. */
internal fun MutableState<List<String>>.removeSideSetItem(s: String) { value = value - s }

/** Добавляет набор в список сторонних наборов и сортирует его. */
internal fun MutableState<List<String>>.addSideSetItem(s: String) {
    // The list plus the new name goes through sortedSet before being written back.
    value = sortedSet(value + s)
}

/** Запускает в корутине синхронизацию текущего списка сторонних наборов. */
private fun launchSideSetSync(
    scope: CoroutineScope,
    sideSets: MutableState<List<String>>,
    client: HappierClient?,
    sync: () -> Unit,
    status: MutableState<String?>,
) {
    // The list is read here, before launch, so the coroutine syncs the list as it was at call
    // time, even if the state changes before it runs.
    val selected = sideSets.value
    scope.launch { syncSideSets(client, selected, sync, status) }
}

/**
 * Only 2 becomes a word; every other count stays as digits, so 5 gives "5".
 */
internal fun copiesWord(n: Int): String = when (n) { 2 -> "двух"; else -> n.toString() }

/** Заголовок секции с необязательной заметкой. */
@Composable internal fun SectionHead(title: String, note: String?) {
    // Bottom alignment lines up the smaller note with the bottom of the title.
    Row(
        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom,
    ) {
        AppText(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // With a null note only the title is drawn; otherwise the note sits 8dp after the title
        // and is dimmed to 75% alpha.
        if (note != null) AppText(note, modifier = Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f))
    }
}
