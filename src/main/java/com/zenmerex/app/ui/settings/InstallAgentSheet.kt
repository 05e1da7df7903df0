/*
 * Sheet for installing one agent tool on one computer, drawn entirely from the state the caller
 * passes in. It shows a running install, a successful or failed result, or an offline notice. Its
 * buttons only call back to onInstall, onRemove and onDismiss. Whether the computer is online is
 * read from the client's current machine map and falls back to the snapshot passed in.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.PillButton

/**
 * Лист установки нейросети [tool] на компьютер [machine]: что идёт сейчас ([progress], пока
 * установка не кончилась), чем кончилась ([result]) и кнопки поставить, удалить и закрыть.
 */
@Composable
fun InstallAgentSheet(
    client: HappierClient,
    machine: MachineInfo,
    tool: AgentTools.Tool,
    progress: AgentInstall.Progress?,
    result: AgentTools.Updated?,
    now: Long,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    onRemove: (() -> Unit)?,
) {
    // A machine that is missing from the map keeps the active flag of the machine argument.
    val online = client.machines.value[machine.id]?.active ?: machine.active
    // The sheet is marked busy for as long as an install is in progress.
    AdaptiveSheet(onDismiss = onDismiss, busy = progress != null) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("${tool.title} · ${machine.host}", style = MaterialTheme.typography.titleLarge)
            // The first matching branch wins, so a running install hides an earlier result. The
            // offline notice shows only when there is neither a run nor a result.
            when {
                progress != null -> {
                    // Elapsed time is now minus startedAt. For example, now 90_000 ms after the
                    // start passes 90_000 to elapsed.
                    AppText(AgentInstall.label(progress, tool.title, update = false) + " · " +
                        AgentInstall.elapsed(now - progress.startedAt))
                    val part = AgentInstall.fraction(progress)
                    // A null fraction gives an indeterminate bar.
                    if (part != null) LinearProgressIndicator(progress = { part }, modifier = Modifier.fillMaxWidth())
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Only the last three output lines are shown, or fewer if fewer exist.
                    progress.lines.takeLast(3).forEach { AppText(it, style = MaterialTheme.typography.bodySmall) }
                }
                // The warning is preferred over the message, and the title carries the version
                // when one is known.
                result != null && result.ok ->
                    Notice(result.warning ?: result.message, title = result.version?.let { "${tool.title} $it" }, tone = NoticeTone.Accent)
                // A failure uses the log path as the notice title.
                result != null ->
                    Notice(result.message, error = true, title = result.logPath)
                !online -> Notice("Компьютер не в сети")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The install button is hidden while running and after a success. After a failure
                // it reads "Ещё раз", and it is disabled while offline.
                if (progress == null && result?.ok != true) {
                    PillButton(if (result == null) "Установить" else "Ещё раз", onInstall, enabled = online)
                }
                // Remove appears only when the caller supplies onRemove and nothing is running.
                if (progress == null && onRemove != null) PillButton("Удалить", onRemove, kind = ButtonKind.Danger)
                PillButton(if (progress == null) "Готово" else "Свернуть", onDismiss, kind = ButtonKind.Secondary)
            }
        }
    }
}
