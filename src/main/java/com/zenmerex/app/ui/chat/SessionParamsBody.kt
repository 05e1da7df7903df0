/*
 * Composable pieces for a chat's session settings: an agent picker, a model list with an optional
 * filter field, feature switches and a plan-first section. Callers own all state and receive every
 * choice through callbacks. planSwitchSection calls content with true, so a block such as
 * switchRows placed after the plan switch opens with a divider.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.Subagents
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.FieldBlock
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow

/** Current text of the model filter field. */
fun readSessionParam(state: MutableState<String>) = state.value

/**
 * If agent is null, the first entry of agents is shown as selected. If agents is empty, the first
 * AgentKind entry is shown instead, so the picker always has a value.
 */
@Composable
fun ColumnScope.agentPicker(
    agents: List<AgentKind>,
    agent: AgentKind?,
    onAgent: (AgentKind?) -> Unit,
) {
    PickerRow(
        label = "Агент",
        options = agents.map { Option(it, it.title) },
        selected = agent ?: agents.firstOrNull() ?: AgentKind.entries.first(),
        onSelect = { onAgent(it) },
    )
}

/**
 * Model picker: a filter field when [available] is long, then the default row and one row per
 * entry of [models].
 */
@Composable
fun ColumnScope.sessionParamsBody(
    available: List<ModelInfo>,
    state: MutableState<String>,
    defaultCaption: String?,
    modelSetting: String?,
    chatsModel: String?,
    models: List<ModelInfo>,
    ru: Boolean,
    onModel: (String?) -> Unit,
) {
    // The filter field appears only when more than eight models are available. For example, nine
    // models show it and eight do not.
    if (available.size > 8) {
        FieldBlock(null) {
            // Typing only writes to state. The models list below is drawn exactly as passed in.
            AppTextField(
                value = readSessionParam(state),
                onValueChange = { state.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Поиск") },
                singleLine = true,
            )
        }
        RowDivider()
    }

    // Scrolls when the list overflows 300dp.
    Column(
        Modifier
            .heightIn(max = 300.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clicking this row reports null, and the row counts as selected for both a null setting
        // and the literal "default".
        ChoiceRow(
            title = "По умолчанию",
            caption = defaultCaption,
            selected = modelSetting == null || modelSetting == "default",
            onClick = { onModel(null) },
        )
        models.forEach { m ->
            RowDivider()
            // In Russian mode the caption comes from russianDescription. Otherwise it falls back
            // to the model id when there is no description.
            ChoiceRow(
                title = m.name,
                caption = if (ru) russianDescription(m.description) else (m.description ?: m.id),
                selected = chatsModel == m.id,
                onClick = { onModel(m.id) },
            )
        }
    }
}

/**
 * Subagents switch and the write-as-me switch; a `null` value hides its row.
 */
@Composable
fun ColumnScope.switchRows(
    subagents: Boolean?,
    agent: AgentKind?,
    onSubagents: (Boolean) -> Unit,
    writeAsSelf: Boolean?,
    onWriteAsSelf: (Boolean) -> Unit,
    dividerFirst: Boolean,
) {
    subagents?.let {
        if (dividerFirst) RowDivider()
        SwitchRow(
            "Помощники",
            Subagents.subtitle(agent),
            it,
            onChange = onSubagents
        )
    }
    writeAsSelf?.let {
        // This row gets a divider if the caller asked for one or if the subagents row was drawn
        // above it. With dividerFirst false and subagents null, it starts without one.
        if (dividerFirst || subagents != null) RowDivider()
        SwitchRow(
            "Писать от моего имени",
            "Агент пишет людям, в группы и чужим ассистентам от вашего имени. Выключено — только вам и вашим ассистентам",
            it,
            onChange = onWriteAsSelf
        )
    }
}

/**
 * The plan-first switch, followed by [content] with its first divider on.
 */
@Composable
fun ColumnScope.planSwitchSection(
    planFirst: Boolean,
    onPlanFirst: (Boolean) -> Unit,
    content: @Composable (dividerFirst: Boolean) -> Unit,
) {
    SwitchRow(
        "Сначала план",
        "Агент продумывает план и ждёт подтверждения перед изменениями",
        planFirst,
        onChange = onPlanFirst
    )
    // Passing true makes the first row of content draw a divider under the plan switch.
    content(true)
}
