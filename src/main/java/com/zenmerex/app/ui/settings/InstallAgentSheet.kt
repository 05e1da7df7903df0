package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.quietStyle

/**
 * Installing one agent CLI [tool] on [machine]: while the computer works, its step, the download
 * counters and the last lines of its output ([progress], timed against [now]); when it is over,
 * the [result]. [onInstall] starts (or retries) the install, [onRemove] removes the tool when the
 * caller offers that.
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
    val running = progress != null
    AdaptiveSheet(onDismiss, busy = running) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(tool.title, style = MaterialTheme.typography.titleLarge)
            AppText("На компьютере ${machine.host}", style = quietStyle())
            when {
                progress != null -> InstallProgress(progress, now)
                result != null -> Notice(
                    listOfNotNull(result.message, result.version?.let { "версия $it" }, result.warning).joinToString(" · "),
                    isError = !result.ok,
                )
                else -> AppText("${tool.title} не установлен. Компьютер скачает и установит его сам.")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!running && result?.ok != true) PillButton(if (result == null) "Установить" else "Ещё раз", onInstall)
                if (!running && onRemove != null) PillButton("Удалить", onRemove, kind = ButtonKind.Secondary)
                PillButton(if (running) "Скрыть" else "Закрыть", onDismiss, kind = ButtonKind.Secondary)
            }
        }
    }
}

/** Where a running install stands: step, download share, time spent and the last output lines. */
@Composable
private fun InstallProgress(progress: AgentInstall.Progress, now: Long) {
    val seconds = ((now - progress.startedAt) / 1000).coerceAtLeast(0)
    val step = when {
        progress.waitingForOther -> "Ждёт, пока закончится другая установка"
        progress.watching -> "Ответ потерялся — смотрю, что установилось"
        else -> progress.step ?: "Устанавливается"
    }
    NoticeRow("$step · ${seconds / 60}:${"%02d".format(seconds % 60)}", loading = true, modifier = PaddingValues(0.dp))
    val done = progress.done
    val total = progress.total
    if (done != null && total != null && total > 0) {
        LinearProgressIndicator(progress = { (done.toFloat() / total).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
    }
    progress.lines.takeLast(6).takeIf { it.isNotEmpty() }?.let { lines ->
        AppText(lines.joinToString("\n"), style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), maxLines = 6)
    }
}
