/*
 * Runs a machine's diagnostic checks and shows the results. rememberMachineDoctor builds the agent
 * calls for one machine and passes them to MachineDoctor.run. It turns the outcome into a
 * DoctorState held in Compose state, and returns that state with a recheck callback as a
 * DoctorHandle. MachineDoctorList draws each DoctorState, either in full or reduced to Problem and
 * Warn items. MachineDoctorSheet puts the two together in a sheet titled with the machine's host.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineDoctor
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone

/**
 * The doctor run as composable state. Re-runs on machine change, on online
 * transitions, and on [DoctorHandle.recheck].
 */
@Composable
fun rememberMachineDoctor(
    client: HappierClient,
    machineId: String?,
    online: Boolean,
): DoctorHandle {
    // Keyed on machineId, so switching machines starts again from Checking, while a change in
    // online alone keeps whatever result is already shown.
    var state by remember(machineId) { mutableStateOf<DoctorState>(DoctorState.Checking) }
    // Counts rechecks for the current machine: 0 means the first run, and each recheck raises it
    // by one. Like state, it resets when machineId changes.
    var round by remember(machineId) { mutableIntStateOf(0) }
    // Any change of machine, online flag or round cancels a running check and starts a new one.
    LaunchedEffect(machineId, online, round) {
        // Leaves state untouched, so an offline machine keeps its last result, and a new machine
        // that is offline stays on Checking.
        if (machineId == null || !online) return@LaunchedEffect
        // Set before the suspending work so that a recheck shows the loading row instead of stale
        // results.
        state = DoctorState.Checking
        val calls = AgentInstall.calls(client, machineId)
        // The second argument is true only from the second run on, for example round 2 passes true
        // and round 0 passes false.
        state = when (val outcome = MachineDoctor.run(calls, round > 0)) {
            is MachineDoctor.Outcome.Done -> {
                // The summary comes from the items and not from the raw outcome, so both always
                // describe the same list.
                val items = MachineDoctor.items(outcome)
                DoctorState.Done(items, MachineDoctor.summary(items))
            }

            MachineDoctor.Outcome.Unsupported -> DoctorState.Unsupported
            is MachineDoctor.Outcome.Failed -> DoctorState.Failed(outcome.message)
        }
    }
    // recheck only bumps round. The LaunchedEffect reacts to the new key and does the actual work.
    return DoctorHandle(state, recheck = { round += 1 })
}

/**
 * Renders the doctor. [onlyTrouble] hides passing checks entirely, so a clean
 * machine shows nothing at all.
 */
@Composable
fun MachineDoctorList(
    state: DoctorState,
    onRecheck: () -> Unit,
    onlyTrouble: Boolean = false,
) {
    // With onlyTrouble, Checking and Unsupported render nothing, while Failed is always shown and
    // gets a label only in that mode.
    when (state) {
        DoctorState.Checking -> {
            if (!onlyTrouble) {
                Group {
                    NoticeRow(
                        message = "Проверяю компьютер…",
                        loading = true,
                        modifier = Notice.ListPadding,
                    )
                }
            }
        }

        DoctorState.Unsupported -> {
            if (!onlyTrouble) {
                Group {
                    NoticeRow(
                        message = "Этот компьютер давно подключён — автодиагностика не нужна, " +
                            "подробности остаются в записях установки.",
                        modifier = Notice.ListPadding,
                    )
                }
            }
        }

        is DoctorState.Failed -> Notice(
            message = state.message,
            danger = true,
            actionLabel = "Проверить снова",
            onAction = onRecheck,
            label = if (onlyTrouble) "Проверка компьютера" else null,
        )

        is DoctorState.Done -> {
            // For example, items with statuses [Ok, Warn, Problem] become [Warn, Problem] when
            // onlyTrouble is set. Otherwise all three are kept.
            val shown = if (onlyTrouble) {
                state.items.filter {
                    it.status == MachineDoctor.Status.Problem ||
                        it.status == MachineDoctor.Status.Warn
                }
            } else {
                state.items
            }
            // Returns before the Column is emitted, so a machine with no trouble leaves no empty
            // space or recheck row.
            if (onlyTrouble && shown.isEmpty()) return
            Column(
                modifier = Modifier.fillMaxWidth().testTag("machine-doctor"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (!onlyTrouble || shown.isNotEmpty()) {
                    Notice(
                        message = state.summary,
                        label = if (onlyTrouble) "Проверка компьютера" else null,
                        icon = if (shown.any {
                                it.status == MachineDoctor.Status.Problem ||
                                    it.status == MachineDoctor.Status.Warn
                            }
                        ) null else Icons.Outlined.CheckCircle,
                        tone = when {
                            // Problem outranks Warn, so a list holding both takes the Danger tone.
                            shown.any { it.status == MachineDoctor.Status.Problem } -> NoticeTone.Danger
                            shown.any { it.status == MachineDoctor.Status.Warn } -> NoticeTone.Warning
                            else -> NoticeTone.Accent
                        },
                    )
                }
                shown.forEach { item ->
                    Notice(
                        message = item.text,
                        icon = when (item.status) {
                            // Any status other than Problem or Warn gets the Info icon and the
                            // Accent tone below.
                            MachineDoctor.Status.Problem -> Icons.Outlined.ErrorOutline
                            MachineDoctor.Status.Warn -> Icons.Outlined.WarningAmber
                            else -> Icons.Outlined.Info
                        },
                        tone = when (item.status) {
                            MachineDoctor.Status.Problem -> NoticeTone.Danger
                            MachineDoctor.Status.Warn -> NoticeTone.Warning
                            else -> NoticeTone.Accent
                        },
                        label = item.title,
                    )
                }
                // The recheck action follows the items in every Done rendering, including the
                // reduced one.
                Group {
                    ActionRow(
                        title = "Проверить снова",
                        icon = Icons.Outlined.Refresh,
                        onClick = onRecheck,
                    )
                }
            }
        }
    }
}

/**
 * Sheet that runs the doctor checks for one machine and lists the results.
 */
@Composable
fun MachineDoctorSheet(
    client: HappierClient,
    m: MachineInfo,
    onDismiss: () -> Unit,
) {
    // m.active serves as the online flag, so an inactive machine never starts a check and stays on
    // Checking.
    val handle = rememberMachineDoctor(client, m.id, m.active)
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(
                "Проверить и починить «${m.host}»",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            // onlyTrouble keeps its default here, so the sheet lists every check, passing ones
            // included.
            MachineDoctorList(
                state = handle.state,
                onRecheck = handle.recheck,
            )
        }
    }
}
