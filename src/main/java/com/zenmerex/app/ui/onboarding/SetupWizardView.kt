/*
 * Renders the setup wizard: the public composable works out whether setup is complete, then passes
 * everything to a layout helper that picks a side-by-side or stacked arrangement from the width it
 * is given. Both arrangements show the chapters and the readiness panel. The chapters report which
 * item's log to open by writing into one shared state holder, and the outer composable shows a log
 * sheet whenever that holder is non-null; dismissing the sheet sets it back to null.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.ui.common.LogSheet
import com.zenmerex.app.ui.settings.DoctorState

// Lays out the wizard and shows the log sheet for the selected item.
@Composable
internal fun SetupWizardView(
    node: ComputerSetup.Node,
    nodeError: String?,
    nodeStep: SetupWizard.NodeStep,
    rows: Map<SetupWizard.Item, SetupWizard.Row>,
    plan: SetupPlans.Plan,
    now: Long,
    actions: WizardActions,
    logOf: (SetupWizard.Item) -> String?,
    phone: (@Composable (progress: (String) -> Unit) -> Unit)? = null,
    doctor: DoctorState? = null,
    onDoctorRecheck: () -> Unit = {},
) {
    // Remembered so the selected item survives recomposition; null means no log sheet is shown.
    val logItem = remember { mutableStateOf<SetupWizard.Item?>(null) }
    // phoneStep is true only when a phone composable was supplied, so completeness accounts for
    // the phone step only in that case.
    val complete = SetupWizard.complete(
        online = node == ComputerSetup.Node.Online,
        rows = rows,
        phoneStep = phone != null,
        plan = plan,
    )

    // fillMaxWidth makes the measured maxWidth follow the parent's width, which drives the
    // wide-or-narrow choice.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        renderContent(doctor, node, nodeError, nodeStep, rows, plan, complete, now, actions, phone, onDoctorRecheck, logItem, this)
    }

    // Placed after the box so the sheet is composed over the content; a null log from logOf shows
    // as empty text.
    logItem.value?.let { item ->
        LogSheet(
            title = "Журнал: ${item.title}",
            text = logOf(item) ?: "",
            onDismiss = { logItem.value = null },
        )
    }
}

@Composable
private fun renderContent(doctor: DoctorState?,
    node: ComputerSetup.Node,
    nodeError: String?,
    nodeStep: SetupWizard.NodeStep,
    rows: Map<SetupWizard.Item, SetupWizard.Row>,
    plan: SetupPlans.Plan,
    complete: Boolean,
    now: Long,
    actions: WizardActions,
    phone: (@Composable (progress: (String) -> Unit) -> Unit)?,
    onDoctorRecheck: () -> Unit,
    logItem: MutableState<SetupWizard.Item?>,

    scope: androidx.compose.foundation.layout.BoxWithConstraintsScope) {
    // renderContent is not an extension on the scope, so with(scope) is what brings maxWidth into
    // reach.
    with (scope) {
        // For example, at 800dp the two-column row is used, while at 600dp the content stacks.
        val wide = maxWidth >= 760.dp
        if (wide) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Weights 0.62 and 0.38 split the row, so 1000dp gives about 620dp and 380dp; the
                // 12dp end padding sits inside the chapters' share.
                Box(
                    Modifier
                        .weight(0.62f)
                        .padding(end = 12.dp),
                ) {
                    Chapters(
                        doctor,
                        node,
                        nodeError,
                        nodeStep,
                        rows,
                        plan,
                        now,
                        actions,
                        phone,
                        onDoctorRecheck,
                        onLog = { logItem.value = it },
                    )
                }
                Box(
                    Modifier.weight(0.38f),
                ) {
                    readinessPanel(node, rows, plan, complete, nodeStep, actions)
                }
            }
        } else {
            Column(Modifier.fillMaxWidth()) {
                Chapters(
                    doctor,
                    node,
                    nodeError,
                    nodeStep,
                    rows,
                    plan,
                    now,
                    actions,
                    phone,
                    onDoctorRecheck,
                    onLog = { logItem.value = it },
                )
                // Separates the chapters from the readiness panel only in the stacked layout.
                Spacer(Modifier.height(14.dp))
                readinessPanel(node, rows, plan, complete, nodeStep, actions)
            }
        }
    }
}
