/*
 * Draws one engram row of a lazy list from the engram at index i, using the opened set both to
 * decide whether it is hidden and to resolve its title. GroupRow gets the row's position from i
 * and the group size from rows, and its semantics replace those of everything inside it. The
 * visible row and the accessibility action both end in onOpen with the engram's id.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.ui.common.GroupRow
import com.zenmerex.app.ui.common.ItemRow

/** Строка списка энграмов. У скрытых энграмов описание для доступности
 *  называет только чувствительные категории и вид, без имени. */
@Composable
internal fun LazyItemScope.EngramListItem(
    items: List<Connectome.Engram>,
    i: Int,
    opened: Set<String>,
    graph: Connectome.Graph,
    rows: List<Connectome.Engram>,
    onOpen: (String) -> Unit,
) {
    // Throws if i is outside items, so i must index items as well as being the position passed to
    // GroupRow.
    val e = items[i]
    // Hidden means openIn reports false for the current opened set.
    val secret = !e.openIn(opened)
    val title = graph.nameOf(e.id, e.name, opened)
    GroupRow(
        index = i,
        size = rows.size,
        modifier =
            Modifier.clearAndSetSemantics {
                if (secret) {
                    contentDescription =
                        "Скрыто: ${
                            e.sensitive.joinToString(", ")
                        } — ${e.kind.one}"
                } else {
                    contentDescription = "$title, ${e.kind.one}, записей: ${e.records}"
                }
                role = Role.Button
                // Returning true reports the accessibility click as handled.
                onClick { onOpen(e.id); true }
            },
    ) {
        ItemRow(
            title = title,
            subtitle = "${e.kind.one} · записей: ${e.records}",
            onClick = remember(onOpen, e) { { onOpen(e.id) } },
            leading = { EngramBadge(e.kind, 22.dp) },
        )
    }
}
