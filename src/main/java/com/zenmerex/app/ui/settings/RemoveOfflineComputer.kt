/*
 * Shows the settings controls for removing an offline computer from the list. The client's
 * machineRemovals flow gives this machine's removal state, which decides whether the delete button
 * appears, whether it spins and is disabled, and which outcome notice shows. A local confirming
 * flag opens a confirmation dialog. The dialog describes the machine and the assistants tied to
 * its sessions. Confirming closes the dialog and calls client.removeMachine, whose progress comes
 * back through the same removal state.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.GroupButton
import com.zenmerex.app.ui.common.Notice

@Composable
internal fun RemoveOfflineComputer(client: HappierClient, info: MachineInfo) {
    val removal by client.machineRemovals.collectAsState()
    // Null when no removal has been tried for this id, so the when below falls through and shows
    // no notice.
    val state = removal[info.id]
    val removing = state == HappierClient.MachineRemoval.Removing
    // Keyed on info.id, so showing a different machine starts with the dialog closed.
    var confirming by remember(info.id) { mutableStateOf(false) }

    // If the machine comes back online while the confirmation is open, drop it.
    LaunchedEffect(info.active) { if (info.active) confirming = false }

    // There's nothing to remove from an active machine, but a finished attempt
    // still shows its outcome below.
    if (!info.active || removing) {
        // Disabled while removing, so a second removal cannot be started from this button.
        Group {
            GroupButton(
                text = if (removing) "Удаляем компьютер" else "Удалить компьютер из списка",
                style = Button.Destructive,
                enabled = !removing,
                action = { confirming = true },
                icon = Icons.Outlined.Delete,
                spinning = removing
            )
        }
    }

    when (state) {
        HappierClient.MachineRemoval.Removed -> Notice("Запись «${info.host}» сохранена. При проверке компьютер был в сети.")
        HappierClient.MachineRemoval.Pending -> Notice("Чтобы удалить компьютер из списка, обновите сервер ZenmeRex.", true)
        HappierClient.MachineRemoval.Failed -> Notice("Не удалось удалить компьютер «${info.host}». Проверьте связь и попробуйте снова.", true)
        else -> {}
    }

    // The !info.active check hides the dialog on the same recomposition in which the machine goes
    // online, before the LaunchedEffect clears the flag.
    if (confirming && !info.active) {
        val sessions by client.sessions.collectAsState()
        val settings by client.accountSettings.collectAsState()
        // Recomputed only when sessions, settings or the id change, and only from sessions whose
        // machineId matches this machine.
        val owned = remember(sessions, settings, info.id) {
            Assistants.own(sessions.values.filter { it.machineId == info.id }, settings).map { it.name }
        }
        // A null platform is dropped by listOfNotNull, so the first line may hold only the
        // summary.
        val facts = listOfNotNull(info.platform?.let { systemName(it) }, summary(info))
        val effect = buildString {
            append(facts.joinToString(" · "))
            append("\n\nЗапись исчезнет на всех устройствах. Доступ компьютера к ZenmeRex и запуск заданий по расписанию на нём отключатся. ")
            if (owned.isEmpty()) {
                append("Привязанные ассистенты потеряют связь с этим компьютером. ")
            } else {
                // With five owned names, the first three are quoted, " и ещё 2" follows, and the
                // plural verb is used; a single name takes the singular verb.
                val listed = owned.take(3).joinToString(", ") { "«$it»" }
                val more = if (owned.size > 3) " и ещё ${owned.size - 3}" else ""
                val verb = if (owned.size == 1) "потеряет" else "потеряют"
                append("$listed$more $verb связь с этим компьютером. ")
            }
            append("История чатов, приложение и файлы на диске сохранятся. При повторном подключении может появиться новая запись.")
        }
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    client.removeMachine(info)
                }) { Text("Удалить компьютер") }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("Отмена") } },
            title = { Text("Удалить «${info.host}» из списка?") },
            text = { Text(effect) },
            danger = true
        )
    }
}
