/*
 * Renders the setup wizard's status panel for the current item. The caller supplies that item's
 * row, the full row map, the plan, the node state, the pairing flags and a tick clock. A when
 * block then picks one branch in priority order: a running or failed row, then pairing done, plan
 * not started, node not online, pending sign-ins, pairing under way, and finally a waiting text.
 * The log button only reports the item through onShowLog and leaves opening the log to the caller.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.ProgressBar
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.theme.LocalExtraColors

// The "now" section: the status text, progress, log button and warnings for the
// current setup row, chosen by the state of the row, the plan and the node.
@Composable
fun Now(
    row: SetupWizard.Row,
    dimmed: Boolean,
    onShowLog: (SetupWizard.Item) -> Unit,
    item: SetupWizard.Item,
    pairingDone: Boolean,
    plan: SetupPlans.Plan,
    node: ComputerSetup.Node,
    rows: Map<SetupWizard.Item, SetupWizard.Row>,
    pairingStarted: Boolean,
    tick: Long,
) {
    Group {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when {
                row is SetupWizard.Row.Going -> {
                    // Elapsed time is tick minus startedAt, so the label only advances when the
                    // caller passes a newer tick. For example, a start of 1000 and a tick of 61000
                    // hand 60000 to AgentInstall.elapsed. A null startedAt shows no suffix.
                    val soFar = row.startedAt?.let { " · ${AgentInstall.elapsed(tick - it)}" } ?: ""
                    AppText(row.label + soFar, style = MaterialTheme.typography.bodyMedium)
                    ProgressBar(row.fraction)
                    Lines(row.lines, dimmed)
                    if (row.lines.isNotEmpty())
                        TextButton({ onShowLog(item) }) { AppText("Показать журнал") }
                }

                row is SetupWizard.Row.Failed -> {
                    AppText(row.text, color = LocalExtraColors.current.danger, style = MaterialTheme.typography.bodyMedium)
                    Lines(row.lines, dimmed)
                    // Unlike a running row, a failed row still offers the log when no lines were
                    // captured but a log path is set.
                    if (row.lines.isNotEmpty() || row.logPath != null)
                        TextButton({ onShowLog(item) }) { AppText("Показать журнал") }
                }

                // This and later branches are reached only when the current row is neither running
                // nor failed, so a failure outranks the finished message.
                pairingDone -> AppText(
                    "Всё готово. Нажмите «Начать» — и за работу.",
                    style = MaterialTheme.typography.bodyMedium,
                )

                !plan.started -> AppText(
                    "Отметьте, что поставить, и нажмите «Установить выбранное». " +
                        "Ход установки будет виден здесь.",
                    style = MaterialTheme.typography.bodyMedium,
                )

                node != ComputerSetup.Node.Online -> AppText(
                    ComputerSetup.waiting(node).orEmpty(),
                    style = MaterialTheme.typography.bodyMedium,
                )

                rows.values.any { it is SetupWizard.Row.SignIn } -> {
                    AppText(
                        "Осталось войти: нажмите «Войти» у агента — откроется окошко с подсказкой: " +
                            "ссылка, вход на сайте и код.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Warnings from every sign-in row are gathered with duplicates dropped, so a
                    // warning shared by several agents appears once.
                    rows.values.mapNotNull { (it as? SetupWizard.Row.SignIn)?.warning }.distinct()
                        .forEach { Notice(it) }
                }

                // Both the pairing-started flag and SetupWizard.complete(true, rows) must hold.
                // Otherwise the panel falls through to the waiting text.
                pairingStarted && SetupWizard.complete(true, rows) -> AppText(
                    "Осталось подключить телефон: наведите его камеру на QR-код ниже — " +
                        "или нажмите «Пропустить».",
                    style = MaterialTheme.typography.bodyMedium,
                )

                else -> AppText(
                    "Жду ответа компьютера…",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
