/*
 * Renders the permission and sandbox part of an assistant screen in Compose. RightsQuestions lists
 * permission options and saves a tap through HappierClient, but a dangerous option first opens a
 * confirmation dialog. RightsAttention groups reported rights issues by kind, builds each row's
 * place text and adds a recheck button when a sandbox state is given. RightsIssueSheet shows one
 * issue with an optional login command to copy and a fix button. The functions share no state:
 * each keeps its own remembered Compose state.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.PermissionOption
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.launch

@Composable
internal fun RightsQuestions(
    client: HappierClient,
    info: SessionInfo,
    options: List<PermissionOption>,
    current: String?,
) {
    val scope = rememberCoroutineScope()
    // While true, the confirmation dialog below is shown; both dialog buttons and an outside
    // dismiss reset it.
    var asking by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // Holds the last save error text; an empty string means no error, and the hint is drawn only
    // when it is non-empty.
    var message by remember { mutableStateOf("") }

    // Runs a client call in the composition's coroutine scope. The message is cleared first so an
    // old error disappears on retry; any Exception becomes the hint text, with a fixed fallback
    // when it has no message.
    fun save(action: suspend () -> Unit) {
        scope.launch {
            saving = true
            message = ""
            try { action() } catch (e: Exception) {
                message = e.message ?: "Не удалось сохранить."
            }
            saving = false
        }
    }

    Group("Разрешения") {
        options.forEach { option ->
            NavRow(
                title = option.title,
                onClick = {
                    // Повторное касание уже выбранного варианта ничего не меняет.
                    if (current != option.id) {
                        // A dangerous option is not passed to grant here. Confirming the dialog
                        // calls grantEverywhere(info), which does not take the option.
                        if (option.dangerous) {
                            asking = true
                        } else {
                            save { client.grant(info, option) }
                        }
                    }
                },
            )
        }
    }
    if (message.isNotEmpty()) Hint(message)

    // Опасный вариант выдаётся только после подтверждения.
    if (asking) {
        // Cancel or an outside dismiss only closes the dialog and saves nothing.
        AlertDialog(
            onDismissRequest = { asking = false },
            title = { Text("Выдать право?") },
            confirmButton = {
                TextButton(onClick = {
                    asking = false
                    save { client.grantEverywhere(info) }
                }) { Text("Выдать") }
            },
            dismissButton = {
                TextButton(onClick = { asking = false }) { Text("Отмена") }
            },
        )
    }
}

@Composable
internal fun RightsAttention(
    issues: List<RightsIssue>,
    places: List<RightsPlace>,
    cage: AssistantSandboxState?,
    onIssue: (RightsIssue) -> Unit,
) {
    // A null cage counts as not checking, so the no-problems text shows. With no issues the
    // grouping below draws nothing, but the recheck group still appears if cage is present.
    if (issues.isEmpty()) {
        Hint(
            if (cage?.checking == true) "Проверяем клетку…"
            else "Компьютер не сообщает о проблемах.",
        )
    }
    // Проблемы показываем группами по их виду.
    val merged = issues.groupBy { it.kind }
    merged.forEach { (kind, items) ->
        val (title, icon) = when (kind) {
            RightsIssue.Kind.Module -> "Модули не дошли до клетки" to Icons.Outlined.Extension
            RightsIssue.Kind.Folder -> "Папки" to Icons.Outlined.Folder
            RightsIssue.Kind.File -> "Файлы" to Icons.Outlined.Folder
            else -> "Клетка и компьютер" to Icons.Outlined.Shield
        }
        Group(title) {
            items.forEachIndexed { index, issue ->
                if (index > 0) RowDivider(true)
                // Группа приходит как «группа <id>»: её название берём из списка мест.
                val where = issue.where
                // Example: where "группа 42" becomes id "group:42", and that place's title is
                // shown, or "Группа" if no place has that id. A null where, or any other text,
                // goes to rightsIssuePlace.
                val place = if (where != null && where.startsWith("группа ")) {
                    val id = "group:" + where.substringAfter(' ')
                    places.firstOrNull { it.id == id }?.title ?: "Группа"
                } else rightsIssuePlace(where)
                // listOfNotNull drops a missing reason or place, so the subtitle may hold one part
                // or be empty.
                NavRow(
                    title = issue.title,
                    subtitle = listOfNotNull(issue.reason, place).joinToString(" · "),
                    icon = icon,
                    hue = Hue.Amber,
                    onClick = { onIssue(issue) },
                )
            }
        }
    }
    if (cage != null) {
        Group(
            hint = "Сведения о модулях и папках обновляются после запуска клетки.",
        ) {
            // Disabled while offline or while a check is already running; during a check the title
            // also changes.
            ActionRow(
                title = if (cage.checking) "Проверяем…" else "Обновить статус",
                enabled = cage.online && !cage.checking,
                onClick = cage.recheck,
            )
        }
    }
}

@Composable
private fun RightsIssueSheet(
    issue: RightsIssue,
    place: String,
    host: String,
    cage: AssistantSandboxState,
    onDismiss: () -> Unit,
    onFix: () -> Unit,
) {
    // Becomes true after the first copy and stays true while the sheet is composed; it only
    // changes the button label.
    var copied by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Модулю, которому нужен вход, показываем команду для него.
    val command = if (issue.needsLogin) {
        "happier mcp login <адрес модуля>"
    } else null

    AdaptiveSheet(onDismiss = onDismiss) {
        Text(
            issue.title,
            style = MaterialTheme.typography.titleMedium,
        )
        issue.reason?.let { Text(it) }
        Text(
            place,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The command block, its copy button and the host line appear only for issues that need a
        // login.
        if (command != null) {
            Text("Выполните на компьютере $host:")
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Lets the user also select the command text by hand, besides the copy button.
                SelectionContainer {
                    Text(
                        command,
                        style = MaterialTheme.typography.bodyMedium,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(command))
                copied = true
            }) {
                Text(if (copied) "Скопировано" else "Скопировать команду")
            }
        }
        // Enabled whenever the sandbox is online, whatever the issue's kind; the sheet leaves the
        // fix itself to onFix.
        TextButton(onClick = onFix, enabled = cage.online) { Text("Исправить") }
    }
}
