/*
 * Lets the user pick a session's permission mode and an assistant's answer mode, and saves each
 * choice through HappierClient. Three remembered states tie the screen together: confirmOpen shows
 * the full-rights dialog, saving locks the controls, and failure holds the error banner text.
 * Answer-mode changes and the dialog's confirm both go through saveRights. Permission rows hand
 * their own setters for these states to selectPermission.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.canonicalPermissionMode
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.permissionOptions
import com.zenmerex.app.ui.chat.permissionStatusNote
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.RowDivider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun RightsQuestions(
    client: HappierClient,
    info: SessionInfo, host: String,
    mode: Assistants.AnswerMode, assistantKey: String?,
    caged: Boolean,
) {
    val scope = rememberCoroutineScope()
    var confirmOpen by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    /** Applies one rights change at a time, showing why it failed when the call fails. */
    fun saveRights(change: suspend () -> Unit) {
        // A change made while another is still in flight is dropped, not queued. The rows and the
        // answer mode are also disabled while saving is true.
        if (saving) return
        saving = true
        // Clears the previous error so an old message goes away when the user retries.
        failure = null
        scope.launch {
            try {
                change()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that when the scope ends, the coroutine stops
                // instead of showing a save error.
                throw e
            } catch (error: Exception) {
                failure = ErrorText.of(error, "проверьте связь")
            } finally {
                // Runs on success, failure and cancellation, so the controls are always unlocked
                // again.
                saving = false
            }
        }
    }

    failure?.let { Notice("Не сохранилось: $it", error = true) }
    permissionStatusNote(info, host)?.let { Notice(it) }

    Group(
        "Перед действиями",
        hint = if (caged) "Даже без вопросов — только внутри клетки. Что открыто, решают места."
        else "Режим определяет, когда ассистент спросит перед действием.",
    ) {
        // Rows are matched against the canonical form of the stored mode, not the raw string.
        val current = canonicalPermissionMode(info.permissionMode)
        permissionOptions(info.agent).forEachIndexed { i, option ->
            if (i > 0) RowDivider()
            ChoiceRow(
                title = rightsPermissionTitle(option.id),
                subtitle = option.subtitle,
                selected = current == option.id,
                danger = option.dangerous,
                enabled = !saving,
                radio = true,
            ) { selectPermission(current, option, { confirmOpen = it }, client, info, scope, { saving = it }, { failure = it }) }
        }
    }

    AssignmentsAnswerMode(mode, editable = assistantKey != null && !saving, scopeLabel = "Вопросы агентов") { want ->
        if (assistantKey != null && want != mode) {
            saveRights {
                rightsSetAnswerMode(client, assistantKey, want)
            }
        }
    }

    if (confirmOpen) AlertDialog(
        onDismissRequest = { confirmOpen = false },
        confirmButton = {
            TextButton(onClick = {
                confirmOpen = false
                saveRights { client.setSessionPermission(info.id, "bypassPermissions") }
            }) { Text("Выдать") }
        },
        dismissButton = { TextButton(onClick = { confirmOpen = false }) { Text("Отмена") } },
        title = { Text("Выдать полные права?") },
        text = {
            Text(
                "Ассистент получит право менять файлы и запускать команды без вопросов. " +
                        "Понадобится только для больших переносов, потом верните режим назад.",
            )
        },
        danger = true,
    )
}
