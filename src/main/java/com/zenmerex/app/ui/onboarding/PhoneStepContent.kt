/*
 * Renders the phone step of the setup wizard from the plan's phone decision, sending every choice
 * through the WizardActions callbacks rather than changing the plan here. A small helper stores a
 * wizard item into a Compose state holder.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton

// Content of the phone step: with no phone decision yet it offers "already" / "skipped"
// and the QR flow that reports a joined phone by name; otherwise it shows the current state.
@Composable
internal fun PhoneStepContent(plan: SetupPlans.Plan, requestQr: @Composable (onJoined: (name: String) -> Unit) -> Unit, actions: WizardActions) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null phone value means no decision is recorded yet; the three possible decisions are
        // sent as the strings "already", "skipped" and "joined".
        if (plan.phone == null) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = { actions.phone("already", null) }) { AppText("Уже подключён", style = MaterialTheme.typography.bodyMedium) }
                TextButton(onClick = { actions.phone("skipped", null) }) { AppText("Не сейчас", style = MaterialTheme.typography.bodyMedium) }
            }
            // The QR slot is composed inline, and only a joined phone passes a name along with its
            // decision.
            requestQr { name -> actions.phone("joined", name) }
        } else {
            // The status text is built by SetupWizard.phoneText from the whole plan.
            AppText(SetupWizard.phoneText(plan), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { actions.phone(null, null) }) {
                // Only a "skipped" decision gets the show-QR label; "already", "joined" or any
                // other value gets the connect-another-phone label.
                AppText(if (plan.phone == "skipped") "Показать QR" else "Подключить ещё один телефон")
            }
        }
    }
}

/**
 * Writing to the MutableState causes composables that read this state to recompose.
 */
private fun setItem(state: MutableState<SetupWizard.Item?>, it: SetupWizard.Item) { state.value = it }
