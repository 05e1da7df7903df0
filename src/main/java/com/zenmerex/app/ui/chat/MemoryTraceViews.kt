/*
 * Renders a collapsible chat card that shows what was sent as context for one message.
 * MemoryTraceCard wraps a FoldCard whose title is MemoryTraces.headline and whose body is
 * ContextBody. A "manage memory" button is added only when onOpenMemory is given. ContextBody
 * first reports working-set changes since the previous submission, then lists each context part
 * with its token count. It shows a part's full text only in Full view or for the reminder part.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton

/**
 * Прозрачность ввода: что ушло в контекст и какие слои
 * участвовали. Свернутая строка всегда видна.
 */
@Composable
fun MemoryTraceCard(
    item: ChatItem.MemoryTrace,
    t: MemoryTraces.Context,
    view: MemoryTraces.View,
    onOpenMemory: (() -> Unit)? = null,
) {
    // Keyed on item.key, so each trace keeps its own open state through recomposition and
    // saved-state restore, and a new item starts collapsed.
    var expanded by rememberSaveable(item.key) { mutableStateOf(false) }
    val label = MaterialTheme.colorScheme.onSurfaceVariant
    FoldCard(
        open = expanded,
        onToggle = { expanded = !expanded },
        icon = Icons.Outlined.Psychology,
        title = {
            AppText(
                MemoryTraces.headline(t, view),
                style = MaterialTheme.typography.labelLarge,
                color = label,
                maxLines = if (expanded) 3 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        body = {
            Column(
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Shares the same context and view as the headline, so the collapsed title and the
                // expanded detail stay consistent.
                ContextBody(t, view)
                if (onOpenMemory != null) {
                    TextButton(onClick = onOpenMemory) {
                        AppText("Управление памятью…")
                    }
                }
            }
        },
    )
}

@Composable
private fun ContextBody(context: MemoryTraces.Context, view: MemoryTraces.View) {
    val labelStyle = MaterialTheme.typography.labelMedium
    val label = MaterialTheme.colorScheme.onSurfaceVariant
    val ws = context.changes
    // A null changes value skips the whole working-set section, while an empty one still prints a
    // "no changes" line.
    if (ws != null) {
        AppText(
            when {
                // The first-submission check runs before the emptiness check, so an empty change
                // set on the first submission still reads as first; a null first counts as not
                // first.
                context.first == true -> "Рабочий набор — впервые в этом чате"
                ws.isEmpty() -> "Рабочий набор — без изменений с прошлой подачи"
                else -> "Рабочий набор — что пришло и ушло с прошлой подачи"
            },
            style = labelStyle,
            color = label,
        )
        val diff = MemoryTraces.setDiffText(context)
        // The diff box is drawn only when setDiffText returns text for this context.
        if (diff != null) DiffBox(diff, true)
    }
    for (part in context.parts) {
        // In any view other than Full, only the reminder part shows its text; every other part
        // shows just its title and token count.
        val revealed = view == MemoryTraces.View.Full || part.id == "reminder"
        // Outside Full view the workingSet part is dropped entirely, since the diff above already
        // covers it.
        if (!revealed && part.id == "workingSet") continue
        AppText(
            "${MemoryTraces.partTitle(part.id)} · ${MemoryTraces.tokensText(part.tokens)}",
            style = labelStyle,
            color = label,
        )
        if (revealed) CodeBox(part.text)
    }
}
