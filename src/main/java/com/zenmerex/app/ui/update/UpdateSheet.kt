/*
 * Renders the update prompt: a header with the offered version, installed version and download
 * size, an optional collapsible release-notes panel, then a message and actions chosen by the
 * UpdateState variant. UpdateSheet wraps UpdateSheetContent in AdaptiveSheet, passes onLater as
 * its dismiss handler and builds a history action that calls UpdateCenter.showHistory and then
 * onLater. UpdateSheetContent holds only the notes-expanded flag. Everything else comes from the
 * caller, and each button just invokes a caller-supplied lambda. sizeText formats the byte count
 * shown in the header.
 */
package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.ProgressBar
import com.zenmerex.app.ui.common.TextButton
import com.mikepenz.markdown.m3.markdownColor

/** Update sheet body: version info, optional release notes and the actions for the current state. */
@Composable
fun UpdateSheetContent(
    state: UpdateState,
    installed: String,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onHistory: (() -> Unit)? = null,
) {
    val entry = state.entry
    // rememberSaveable keeps the expanded flag across activity recreation, such as rotation, so
    // open notes stay open.
    val notesExpanded = rememberSaveable { mutableStateOf(false) }
    Column(
        modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(48.dp)
            Spacer(Modifier.width(14.dp))
            Column {
                AppText("Доступна версия ${entry.version}", style = MaterialTheme.typography.titleLarge)
                AppText(
                    "Сейчас $installed · ${sizeText(entry.size)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The toggle appears when there are notes or a history action. With notes null it works as
        // a link to history, and the flag is never set from here.
        if (entry.notes != null || onHistory != null) {
            // Toggles the notes when there are any, otherwise opens the history.
            val showNotes = remember<() -> Unit>(entry, notesExpanded, onHistory) {
                {
                    // The remember keys include entry and onHistory, so a new entry or callback
                    // rebuilds the lambda instead of keeping a stale capture.
                    if (entry.notes != null) notesExpanded.value = !notesExpanded.value
                    else onHistory?.invoke()
                }
            }
            TextButton(showNotes, Modifier.heightIn(min = 44.dp), contentPadding = PaddingValues(0.dp)) {
                AppText(if (notesExpanded.value) "Скрыть, что нового" else "Что нового")
            }
        }
        // The notes panel needs both the flag and non-null notes. History gets its own button only
        // here, because without notes the toggle itself opens history.
        if (notesExpanded.value) {
            entry.notes?.let { notes ->
                Group {
                    // Capping the height at 260dp and scrolling inside keeps long notes from
                    // pushing the action buttons off the sheet.
                    Column(
                        Modifier.fillMaxWidth().heightIn(max = 260.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        ChatMarkdown(notes, markdownColor(), modifier = Modifier.fillMaxWidth())
                    }
                }
                onHistory?.let {
                    TextButton(it, Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                        AppText("История обновлений")
                    }
                }
            }
        }
        // Each variant picks its own text and primary action, while onLater always serves as the
        // way out.
        when (state) {
            is UpdateState.Offer -> Buttons("Обновить сейчас", onUpdate, onLater)
            is UpdateState.Downloading -> {
                // A null percent omits the number from the label and passes null to ProgressBar.
                // For example, 42 shows "Скачиваю · 42%" and a bar fraction of 0.42.
                val percent = state.percent
                AppText(
                    "Скачиваю${percent?.let { " · $it%" } ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                ProgressBar(percent?.div(100f))
                // Downloading offers no primary action, only cancel through onLater.
                TextButton(onLater, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Отмена") }
            }
            is UpdateState.NeedsPermission -> {
                AppText(
                    "Android спросит один раз: разрешите ZenmeRex устанавливать приложения, затем вернитесь сюда.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Buttons("Открыть настройки", onOpenSettings, onLater)
            }
            is UpdateState.Installing -> {
                AppText(
                    "Подтвердите установку в окне Android. ZenmeRex перезапустится сам.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Offer, Installing and Failed all reuse onUpdate, so the caller decides what it
                // does in each state.
                Buttons("Установить", onUpdate, onLater)
            }
            is UpdateState.Failed -> {
                AppText(
                    state.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Buttons("Попробовать ещё раз", onUpdate, onLater)
            }
        }
    }
}

@Composable
private fun Buttons(main: String, onMain: () -> Unit, onLater: () -> Unit) {
    // Shared action pair: a filled primary button above a "Позже" text button, both full width and
    // at least 48dp tall.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Button(onMain, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText(main) }
        TextButton(onLater, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Позже") }
    }
}

@Composable fun UpdateSheet(
    state: UpdateState,
    installed: String,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    AdaptiveSheet(onLater) {
        // Keyed on onLater so the lambda is rebuilt only when that callback changes. showHistory
        // runs before onLater dismisses the sheet.
        val history = remember(onLater) { { UpdateCenter.showHistory(); onLater() } }
        UpdateSheetContent(state, installed, onUpdate, onLater, onOpenSettings, onHistory = history)
    }
}

/**
 * Megabytes are truncated to one decimal by integer math, and the dot becomes a comma. For
 * 1,572,864 bytes: 15,728,640 / 1,048,576 = 15, then 15 / 10.0 = 1.5, giving "1,5 МБ". Exactly
 * 2,097,152 bytes gives "2,0 МБ". Kilobytes are floored, so 1536 gives "1 КБ".
 */
fun sizeText(bytes: Long): String = when {
    bytes >= 1_048_576 -> "${(bytes * 10 / 1_048_576) / 10.0} МБ".replace('.', ',')
    bytes >= 1024 -> "${bytes / 1024} КБ"
    else -> "$bytes Б"
}
