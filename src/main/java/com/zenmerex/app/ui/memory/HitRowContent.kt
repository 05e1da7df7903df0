package com.zenmerex.app.ui.memory

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.ui.common.ItemRow

/** [ItemRow] for one search hit: a hidden sensitive record, an entity, or a fact/episode record.
 *  Tapping calls [onOpen] with the hit. */
@Composable
internal fun HitRowContent(
    hit: Connectome.Hit,
    graph: Connectome.Graph,
    onOpen: (Connectome.Hit) -> Unit,
) {
    // Falls back to the graph's engram when the hit carries no kind of its own.
    val kind = hit.kind ?: graph.byId[hit.id]?.kind
    // Sensitive is checked before entity, so a sensitive entity is still shown as hidden and its
    // label never reaches the row.
    when {
        hit.sensitive.isNotEmpty() -> ItemRow(
            headline = "Скрыто",
            supporting = "Чувствительная запись — откройте, чтобы посмотреть",
            icon = Icons.Outlined.VisibilityOff,
            onClick = { onOpen(hit) },
        )
        // Entities show their kind; any other hit is a record, an episode when its id starts with
        // "episode:", otherwise a fact.
        hit.isEntity -> ItemRow(
            headline = hit.label,
            supporting = kind?.one,
            trailing = { engramKindLabel(kind) },
            onClick = { onOpen(hit) },
        )
        else -> ItemRow(
            headline = hit.label,
            supporting = listOfNotNull(
                if (hit.id.startsWith("episode:")) {
                    "эпизод"
                } else {
                    "факт"
                },
                hit.day?.let(MessageTime::date),
            ).joinToString(" · "),
            icon = recordIcon(episode = hit.id.startsWith("episode:")),
            onClick = { onOpen(hit) },
        )
    }
}
