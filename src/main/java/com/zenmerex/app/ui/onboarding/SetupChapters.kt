package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.settings.DoctorState
import com.zenmerex.app.ui.settings.MachineDoctorList
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * The wizard's chapters, top to bottom: the computer's doctor findings, the list of what is
 * installed, what is happening now (with its log), and the phone step when there is one.
 */
@Composable
internal fun Chapters(
    doctor: DoctorState?,
    node: ComputerSetup.Node,
    nodeError: String?,
    nodeStep: SetupWizard.NodeStep,
    rows: Map<SetupWizard.Item, SetupWizard.Row>,
    plan: SetupPlans.Plan,
    now: Long,
    actions: WizardActions,
    phone: (@Composable (progress: (String) -> Unit) -> Unit)?,
    onDoctorRecheck: () -> Unit,
    onLog: (SetupWizard.Item) -> Unit,
) {
    val complete = SetupWizard.complete(node == ComputerSetup.Node.Online, rows, phone != null, plan)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (doctor != null) MachineDoctorList(doctor, onRecheck = onDoctorRecheck, onlyTrouble = true)
        Steps(node, nodeError, nodeStep, rows, plan, complete, now, actions)
        // The item installing (or failed) shows in detail; without one, the overall state does.
        val item = SetupWizard.shown(rows) ?: SetupWizard.Item.entries.first()
        Now(
            row = rows[item] ?: SetupWizard.Row.Waiting,
            dimmed = false,
            onShowLog = onLog,
            item = item,
            pairingDone = complete,
            plan = plan,
            node = node,
            rows = rows,
            pairingStarted = phone != null && plan.phone == null,
            tick = now,
        )
        if (phone != null) PhoneStep(plan, phone, actions)
    }
}

/** How far the setup is: the node, how many items need nothing more, what is left, and the start. */
@Composable
internal fun readinessPanel(
    node: ComputerSetup.Node,
    rows: Map<SetupWizard.Item, SetupWizard.Row>,
    plan: SetupPlans.Plan,
    complete: Boolean,
    nodeStep: SetupWizard.NodeStep,
    actions: WizardActions,
) {
    val settled = rows.values.count { SetupWizard.settled(it) }
    Group("Готовность", footnote = ComputerSetup.waiting(node)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AppText(
                if (complete) "Всё готово" else "Готово $settled из ${rows.size}",
                style = MaterialTheme.typography.titleMedium,
            )
            AppText(nodeStep.text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            SetupWizard.left(rows)?.let { AppText(it, style = MaterialTheme.typography.bodySmall) }
            if (!plan.started && !complete) {
                Button(
                    onClick = actions.start,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    content = SetupWizardViewSingletons.installSelectedLabel,
                )
            }
        }
    }
}

/** A row that needs nothing more. */
@Composable
internal fun Done() {
    Icon(Icons.Outlined.CheckCircle, "Готово", Modifier.size(24.dp), MaterialTheme.colorScheme.primary)
}

/** A row at work: [percent] done, or turning while unknown. */
@Composable
internal fun Ring(percent: Int?) {
    if (percent == null) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.5.dp)
    else CircularProgressIndicator(progress = { percent / 100f }, modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
}

/** A row that failed or is broken. */
@Composable
internal fun Problem() {
    Icon(Icons.Outlined.ErrorOutline, "Ошибка", Modifier.size(24.dp), LocalExtraColors.current.danger)
}

/** A row still to come; [checked] when it was answered without being done (skipped). */
@Composable
internal fun Pending(checked: Boolean = false) {
    Icon(
        if (checked) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
        null,
        Modifier.size(24.dp),
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
    )
}
