package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.RowDivider

/**
 * How the assistant answers its assignments' agents ([scopeLabel] heads the group): one choice a
 * mode, with the chosen one's note under the group. [onPick] gets a tapped mode when [editable].
 */
@Composable
fun AssignmentsAnswerMode(
    mode: Assistants.AnswerMode,
    editable: Boolean,
    scopeLabel: String,
    onPick: (Assistants.AnswerMode) -> Unit,
) {
    Group(scopeLabel, footer = mode.note) {
        Assistants.AnswerMode.entries.forEachIndexed { i, m ->
            if (i > 0) RowDivider()
            ChoiceRow(m.title, m.subtitle, selected = m == mode, enabled = editable, radio = true) { onPick(m) }
        }
    }
}
