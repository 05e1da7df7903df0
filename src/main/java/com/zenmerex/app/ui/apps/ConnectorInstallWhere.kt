/*
 * Renders the first install step: a header, then one card per computer, built from that computer's
 * install plan and current selection, both looked up by computer id.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.theme.LocalExtraColors

// ── Шаг 1: куда ставить ──────────────────────────────────────────────────

// Install screen's target step: a header and one card per computer.
@Composable
internal fun Where(
    title: String,
    computers: List<MachineInfo>,
    plans: Map<String, Part<MachineConnectors.InstallPlan>>,
    chosen: MutableMap<String, Set<String>>,
    onClose: () -> Unit,
) {
    Head(
        "Установка $title",
        "Шаг 1 из 2 · куда установить",
        onClose = onClose,
    )

    val colors = LocalExtraColors.current
    for (c in computers) {
        // A missing plan, or one in any state other than Part.Ok, gives null here.
        val plan = (plans[c.id] as? Part.Ok)?.value
        // Only choosable shells count; with no usable plan the set is empty.
        val shellIds = plan?.shells?.filter { it.choosable }?.map { it.id }?.toSet() ?: emptySet()
        // A computer with no entry in chosen counts as having nothing selected.
        val allMine = chosen[c.id] ?: emptySet()
        CardSurface(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
        ) {
            // The card gets both this computer's snapshot and the shared mutable map.
            WhereCard(plans, c, allMine, chosen, shellIds, colors)
        }
    }

}
