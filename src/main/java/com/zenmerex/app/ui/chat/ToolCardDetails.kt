package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.theme.ExtraColors

@Composable
internal fun RowScope.toolCardFoldContent(tool: ChatItem.Tool, colors: ExtraColors) {
    Spacer(Modifier.width(8.dp))
    // The diff counts and their trailing spacer appear only when some lines changed; with 0 added
    // and 0 removed both are skipped.
    if (tool.added + tool.removed > 0) {
        DiffStat(tool.added, tool.removed)
        Spacer(Modifier.width(8.dp))
    }
    when {
        // Branch order matters: an unfinished non-Edit tool shows a spinner, while an unfinished
        // Edit skips it and falls through to the later checks, and interrupted wins over isError,
        // so a tool that is both shows the stop icon.
        !tool.done && tool.category != ChatItem.ToolCategory.Edit ->
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 1.5.dp)
        tool.interrupted -> Icon(Icons.Outlined.Stop, "Прерван", Modifier.size(18.dp),
            MaterialTheme.colorScheme.onSurfaceVariant)
        tool.isError -> Icon(Icons.Outlined.ErrorOutline, "Ошибка", Modifier.size(18.dp), colors.danger)
        else -> Icon(Icons.Outlined.CheckCircle, "Готово", Modifier.size(18.dp), colors.success)
    }
}

/**
 * Expanded body of a tool card: detail, diff and output blocks in that order, an interruption
 * note, then a copy button.
 */
@Composable
internal fun toolCardDetails(tool: ChatItem.Tool, manager: ClipboardManager) {
    Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
        // Detail gets its own code box only when it is multi-line or longer than 60 characters; a
        // single 40-character line is not repeated here.
        tool.detail?.takeIf { "\n" in it || it.length > 60 }?.let { CodeBox(it) }
        tool.diff?.let { DiffBox(it) }
        tool.output?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.size(6.dp))
            AppText("Результат", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
            CodeBox(it)
        }
        // The interruption note shows only when no non-blank output exists, so any real result
        // replaces the note.
        if (tool.interrupted && tool.output.isNullOrBlank()) {
            Spacer(Modifier.size(6.dp))
            AppText("Прерван: ход закончился раньше, чем пришёл результат (остановка или перезапуск чата)",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
        Row {
            // Keyed on manager and tool, so the click lambda is rebuilt only when either changes
            // rather than on every recomposition.
            val copy = remember(manager, tool) {
                { copyToolText(manager, tool) }
            }
            TextButton(onClick = copy) { AppText("Скопировать", style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/** «Скопировать»: сигнатура/вызов + результат как есть, через пустую строку. */
private fun copyToolText(manager: ClipboardManager, tool: ChatItem.Tool) {
    // Null parts are dropped before joining, so with only one part present no blank-line separator
    // is added.
    manager.setText(AnnotatedString(listOfNotNull(tool.detail, tool.output).joinToString("\n\n")))
}
