/*
 * Picks a side-by-side or a stacked layout for the setup wizard, based on the width that
 * BoxWithConstraints measures. Both branches show the same parts in the same order: the doctor
 * list when a DoctorState is present, then Steps, then Now, then PhoneStep when phoneContent is
 * given. In the wide branch the first two sit in the left column and the rest in the right. Each
 * column takes half the width through weight(1f). The branches differ only in spacing and in the
 * compact flag passed to Now.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.ui.common.twoColumns
import com.zenmerex.app.ui.settings.DoctorState
import com.zenmerex.app.ui.settings.MachineDoctorList

// The setup wizard lays its steps out in two columns or one, depending on the available width.
// Members used here but declared elsewhere in the file:
//   @Composable private fun PhoneStep(plan: SetupPlans.Plan, phoneContent: @Composable ((String) -> Unit) -> Unit,
//       actions: WizardActions)
//   by name only: Now, Steps
@Composable
fun WizardActions.SetupWizardView(
    state: DoctorState?,
    node: ComputerSetup.Node,
    os: String,
    step: SetupWizard.NodeStep,
    items: Map<SetupWizard.Item, Boolean>,
    plan: SetupPlans.Plan,
    showApiBaseField: Boolean,
    timestamp: Long,
    initialItem: SetupWizard.Item,
    onRefresh: () -> Unit,
    phoneContent: (@Composable ((String) -> Unit) -> Unit)? = null,
) {
    var selectedItem by remember { mutableStateOf(initialItem) }

    BoxWithConstraints {
        // maxWidth comes from the enclosing BoxWithConstraints, so the layout switches whenever
        // the incoming width constraint crosses what twoColumns accepts.
        if (twoColumns(maxWidth)) {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The doctor list is left out when state is null, and the rest of the wizard
                    // still renders.
                    if (state != null) MachineDoctorList(state, onRefresh = onRefresh, showGpuIntegration = true)
                    // this@SetupWizardView passes the WizardActions receiver on explicitly, and
                    // the last argument is true exactly when a phone step is shown.
                    Steps(node, os, step, items, plan, showApiBaseField, timestamp, this@SetupWizardView, phoneContent != null)
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // needsPhone is true only when phone content is supplied and the plan has no
                    // phone, so supplying phoneContent while plan.phone is set gives false.
                    Now(node, items, plan, showApiBaseField, timestamp, compact = true, needsPhone = phoneContent != null && plan.phone == null) {
                        selectedItem = it
                    }
                    if (phoneContent != null) {
                        PhoneStep(plan, phoneContent, this@SetupWizardView)
                    }
                }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (state != null) MachineDoctorList(state, onRefresh = onRefresh, showGpuIntegration = true)
                Steps(node, os, step, items, plan, showApiBaseField, timestamp, this@SetupWizardView, phoneContent != null)
                // The stacked layout passes compact = false, where the two-column layout passes
                // true.
                Now(node, items, plan, showApiBaseField, timestamp, compact = false, needsPhone = phoneContent != null && plan.phone == null) {
                    selectedItem = it
                }
                if (phoneContent != null) {
                    PhoneStep(plan, phoneContent, this@SetupWizardView)
                }
            }
        }
    }
}
