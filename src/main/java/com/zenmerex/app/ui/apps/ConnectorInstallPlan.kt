/*
 * Renders the second, confirming step of connector installation: a header with a back action, one
 * card per picked machine showing its own install plan and the chosen selections, then a summary
 * of the combined plan. The summary includes what will run, a keys section and a danger notice,
 * each shown only when the plan supports it.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.theme.LocalExtraColors

@Composable
internal fun Plan(
    picked: List<Pair<MachineInfo, MachineConnectors.InstallPlan>>,
    chosen: Map<String, Set<String>>,
    values: MutableMap<String, String>,
    plan: MachineConnectors.InstallPlan?,
    onBack: () -> Unit,
) {
    Head(
        "Проверьте и подтвердите",
        "Шаг 2 из 2 · план установки",
        onBack,
    )
    val colors = LocalExtraColors.current
    // Each pair is destructured into machine info and that machine's own plan, and chosen is
    // passed to every card unchanged.
    picked.forEach { (info, itemPlan) ->
        CardSurface(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
            planItemCard(itemPlan, info, colors, chosen)
        }
    }

    // Without a combined plan the screen ends after the per-machine cards, so there is no run
    // summary, no keys and no warning.
    if (plan == null) return

    GroupHeading(
        "Что запустится",
        Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
    )
    CardSurface(Modifier.fillMaxWidth()) { PlanContent(plan) }

    // An empty inputs list hides both the keys heading and its card.
    if (plan.inputs.isNotEmpty()) {
        GroupHeading(
            "Ключи",
            Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp),
        )
        // This two-argument Plan is a different overload, not a recursive call, and it receives
        // the mutable values map.
        CardSurface(Modifier.fillMaxWidth()) { Plan(plan, values) }
    }

    // Local connectors run with the user's own rights, so warn before installing.
    if (plan.local) {
        Notice(
            body = "Ставьте только то, чему доверяете. Удалить можно в один шаг.",
            danger = true,
            icon = Icons.Outlined.GppMaybe,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            title = "Программа запустится с вашими правами",
        )
    }
}
