/*
 * Renders the setup wizard's "now" block and a small text link. Now asks SetupWizard.shown which
 * item to feature, looks up that item's row, and picks one view for it: a pairing card, a button,
 * a waiting label or SetupNowStep.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group

// Small tappable text link in the primary colour.
@Composable
private fun SmallLink(text: String, onClick: () -> Unit) {
    // Modifier order matters: the first padding sits outside the click area, while the second
    // widens the tappable region.
    AppText(
        text,
        Modifier
            .padding(top = 2.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

// The "now" block of the setup wizard: shows the currently active item, or a generic title.
@Composable
private fun Now(
    node: ComputerSetup.Node, rows: Map<SetupWizard.Item, SetupWizard.Row>,
    plan: SetupPlans.Plan, complete: Boolean, now: Long, wide: Boolean,
    phoneOpen: Boolean = false, onLog: (SetupWizard.Item) -> Unit,
) {
    val item = SetupWizard.shown(rows)
    // When no item is shown, row is null and the group title falls back to the generic text.
    val row = item?.let { rows[it] }
    Group(item?.title ?: "Сейчас") {
        // Branches are checked in order, so the item-specific cases win over a WAITING row state.
        when {
            item == SetupWizard.Item.PHONE_SESSION -> TvPairingCard(wide, continuous = true, onLog = { onLog(it) })
            // When phoneOpen is true, PHONE_PAIRING falls through to the state check or
            // SetupNowStep.
            item == SetupWizard.Item.PHONE_PAIRING && !phoneOpen -> EngageButton { }
            item == SetupWizard.Item.COMPUTER_AGENT_RECONNECT -> TvPairingCard(wide, onLog = { onLog(it) })
            // A null row gives a null state, so this fails and the else branch runs; with a null
            // item, onDone does nothing.
            row?.state == SetupWizard.State.WAITING ->
                AppText("Ожидание ПК…", Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> SetupNowStep(item, row, plan, complete, now, wide,
                onDone = { item?.let(onLog) },
            )
        }
    }
}
