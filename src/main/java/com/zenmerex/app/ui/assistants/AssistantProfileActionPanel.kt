/*
 * Renders an assistant profile's detail panel: a selectable list of label/value rows, then action
 * rows separated by dividers. The caller supplies the actions as callbacks and the visibility and
 * enablement as flags. The only state the panel writes is idCopied, which switches the copy row's
 * title after the ID is placed on the clipboard.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.RowDivider

// The profile's list of details and its action rows, including the row that copies the ID.
@Composable
internal fun ActionPanel(
    id: String?,
    clipboard: ClipboardManager,
    onRefresh: () -> Unit,
    onExport: () -> Unit,
    archived: Boolean,
    canArchive: Boolean,
    onArchive: () -> Unit,
    hasAnyRunningJob: Boolean,
    onStop: () -> Unit,
    rows: List<Pair<String, String>>,
    idCopied: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Wrapping all info rows in one SelectionContainer lets text be selected across rows,
        // while the action rows below stay outside the selection.
        SelectionContainer {
            Column {
            // Dividers go only between rows, so three rows get two dividers, and an empty list
            // draws nothing.
            rows.forEachIndexed { i, (label, value) ->
                if (i > 0) RowDivider()
                InfoRow(label, value)
            }
            }
        }

        // With a null ID, both the copy row and its leading divider are left out.
        if (id != null) {
            RowDivider()
            ActionRow(
                title = if (idCopied.value) "ID скопирован" else "Копировать ID",
                icon = Icons.Outlined.ContentCopy,
            ) {
                clipboard.setText(AnnotatedString(id))
                // Nothing here sets the flag back to false, so the copied title stays until the
                // caller resets it.
                idCopied.value = true
            }
        }

        RowDivider()
        ActionRow(
            title = "Обновить сведения",
            icon = Icons.Outlined.Refresh,
            onClick = onRefresh,
        )

        RowDivider()
        ActionRow(
            title = "Экспорт в Markdown",
            icon = Icons.Outlined.IosShare,
            onClick = onExport,
        )

        RowDivider()
        // Restoring from the archive is always enabled, but archiving needs canArchive, so
        // archived=false with canArchive=false gives a disabled row.
        ActionRow(
            title = if (archived) "Вернуть из архива" else "В архив",
            icon = Icons.Outlined.Archive,
            enabled = archived || canArchive,
            onClick = onArchive,
        )

        // The destructive stop row and its divider appear only while a job is running.
        if (hasAnyRunningJob) {
            RowDivider()
            ActionRow(
                title = "Остановить",
                icon = Icons.Outlined.PowerSettingsNew,
                destructive = true,
                onClick = onStop,
            )
        }
    }
}
