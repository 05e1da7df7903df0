/*
 * Renders one row per shell result of a finished connector install, turning each result plus the
 * outcome's shared status into a label, a failure flag and either a log button or a check icon.
 * Shell titles come from the install plan, matched by id. Failed rows pass the machine host and
 * the full install log to the caller's callback. Two small helpers write and read Compose state
 * for the install flow.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.sessions.AgentTile
import com.zenmerex.app.ui.theme.ExtraColors

// Connector install screen: the outcome list of an install result, the
// log-sending action, and the state helpers used by the install flow.

@Composable
private fun resultOutcomes(
    value: Part<MachineConnectors.InstallOutcome>,
    plan: MachineConnectors.InstallPlan,
    onReportConnectorLogs: (String, String) -> Unit,
    machine: MachineInfo,
    x: ExtraColors,
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        // Only reached once the install has succeeded.
        val outcome = (value as Part.Ok).value
        for (result in outcome.results) {
            // Null when the plan lacks a shell with this id; the row then shows the raw shell id
            // as its title.
            val shell = plan.shells.firstOrNull { it.id == result.shell }
            // The status belongs to the whole outcome, so every freshly written row shows the same
            // status text.
            val status = outcome.status
            val state: String
            val failed: Boolean
            // Branch order matters: a write failure wins, an already-present connector skips the
            // status, and only fresh writes consult it.
            when {
                // Only text before the first " — " is kept, so "timeout — retry later" shows as
                // "timeout".
                !result.ok -> { state = result.error?.substringBefore(" — ") ?: "Не записался"; failed = true }
                result.already -> { state = "Уже стоял"; failed = false }
                status == null -> { state = "Записан"; failed = false }
                status.state == MachineConnectors.Status.State.Works -> { state = "Работает" + (status.tools?.let { " · ${tools(it)}" } ?: ""); failed = false }
                // Any other state falls to the failure branch, appending the reason when given.
                status.state == MachineConnectors.Status.State.Login -> { state = "Нужен вход"; failed = false }
                else -> { state = "Не запустился" + (status.why?.let { ": $it" } ?: ""); failed = true }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AgentTile(AgentKind.of(result.shell), 40.dp)
                Column(Modifier.weight(1f).padding(start = 14.dp, end = 8.dp)) {
                    AppText(shell?.title ?: result.shell, style = MaterialTheme.typography.titleMedium)
                    AppText(state, color = if (failed) x.danger else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
                if (failed) {
                    // Sends every log line of the outcome, joined with newlines, not only this
                    // shell's lines.
                    PillButton("Журнал", { onReportConnectorLogs(machine.host, outcome.log.joinToString("\n")) }, kind = ButtonKind.Secondary, size = ButtonSize.Small)
                } else {
                    // The state label doubles as the icon's content description.
                    Icon(Icons.Outlined.CheckCircle, state, Modifier.size(28.dp), tint = x.success)
                }
            }
        }
    }
}
/**
 * Replaces the whole pair, so readers of the state recompose.
 */
private fun installFlowSetPair(p: MutableState<Pair<String, String>>, v: Pair<String, String>) { p.value = v }
/**
 * Reading inside a composable subscribes it to map changes.
 */
private fun installFlowMachines(p: State<Map<String, MachineInfo>>): Map<String, MachineInfo> = p.value
