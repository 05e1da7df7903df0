/*
 * Renders the install step list for the setup wizard as one group: a row for the node, one row per
 * wizard item, a voice row under speech recognition, a phone row once setup is complete, and a
 * closing summary row. Below the group it shows the node error, if there is one. Before the plan
 * starts, it also shows a start button that is enabled or disabled based on the rows and the node
 * state. All state comes in as parameters, and user actions leave only through the callbacks in
 * actions.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowDivider

@Composable
internal fun Steps(
    node: ComputerSetup.Node,
    nodeError: String?,
    nodeStep: SetupWizard.NodeStep,
    rows: Map<SetupWizard.Item, SetupWizard.Row>,
    plan: SetupPlans.Plan,
    complete: Boolean,
    now: Long,
    actions: WizardActions,
) {
    Group(
        title = "Что ставим",
        footnote = ComputerSetup.waiting(node),
    ) {
        NodeRow(nodeStep, plan.started)
        // Items appear in the map's iteration order. A divider goes before every item, so the
        // first item is also separated from the node row above it.
        rows.forEach { (item, row) ->
            RowDivider()
            // Строки, которые ждут, пока план ставится, приглушены.
            Box(
                Modifier.alpha(if (row == SetupWizard.Row.Waiting && plan.started) 0.5f else 1f),
            ) {
                StepRow(item, row, plan, now, actions)
            }
            // Строка голоса показывается под распознаванием речи, когда оно уже стоит.
            actions.voiceRecorded?.let { recorded ->
                if (item == SetupWizard.Item.Speech
                    && (row is SetupWizard.Row.Ready || row is SetupWizard.Row.Newer)
                ) {
                    // If actions.voiceRecorded is null, no voice row is added under any item.
                    RowDivider()
                    LineRow(
                        state = { if (recorded) Done() else Pending(checked = false) },
                        title = "Ваш голос",
                        subtitle = if (recorded) "Записан — в разговоре ассистент слушает только вас"
                        else "Прочитайте вслух шесть предложений, чтобы в разговоре ассистент слушал только вас",
                    ) {
                        // Once the voice is recorded, the row shows Done and no button, so
                        // recording cannot be started again from here.
                        if (!recorded) RowActionButton("Записать", onClick = actions.recordVoice)
                    }
                }
            }
        }
        if (complete) {
            RowDivider()
            LineRow(
                state = {
                    if (plan.phone == null || plan.phone == "skipped") {
                        // A null phone means no choice has been made yet, so the row shows an
                        // unchecked pending state. The value "skipped" shows a checked pending
                        // state and dims the row. Any other value shows Done.
                        Pending(checked = plan.phone == "skipped")
                    } else {
                        Done()
                    }
                },
                title = "Телефон",
                subtitle = SetupWizard.phoneText(plan),
                dim = plan.phone == "skipped",
            )
        }
        RowDivider()
        LineRow(
            state = { if (complete) Done() else Pending(checked = false) },
            title = "Готово",
            subtitle = if (complete) {
                "Всё на месте — можно начинать"
            } else {
                // If SetupWizard.left returns null, the row falls back to asking the user to
                // choose what to install.
                SetupWizard.left(rows, phoneOpen = complete && plan.phone == null)
                    ?: "Отметьте, что поставить"
            },
        )
    }

    if (nodeError != null) {
        Notice(nodeError, isError = true)
    }

    // Старт только когда из строк реально выбрано что-то, чего ещё нет.
    if (!plan.started && !complete) {
        val somethingToInstall = rows.any { (item, row) ->
            row == SetupWizard.Row.ToDo ||
                (row == SetupWizard.Row.Waiting && item.id in plan.chosen)
        }
        // When the node is Missing, the button is enabled even if no row is selected. When the
        // node is Starting, the button is disabled whatever the rows are.
        Button(
            onClick = actions.start,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = (somethingToInstall || node == ComputerSetup.Node.Missing)
                && node != ComputerSetup.Node.Starting,
            shape = RoundedCornerShape(14.dp),
        ) {
            AppText("Начать установку")
        }
        AppText(
            "Всё скачается и поставится на компьютере само — можно закрыть это окно и вернуться позже.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
