package com.zenmerex.app.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.ui.common.ChoiceRow

// Moved out of Sheets.kt: the model pickers of another design (ModelInfo.displayName, a model with a null id,
// ModelEffortSection, agentName, HaInk); the session sheet draws its model group with modelGroupContent.
@Composable
private fun ModelGroups(
    grouped: Map<AgentKind, List<ModelInfo>>,
    current: String?,
    onSelect: (String?) -> Unit,
) {
    grouped.forEach { (agent, list) ->
        if (grouped.size > 1) Text(agentName(agent), style = MaterialTheme.typography.labelLarge, color = HaInk, fontWeight = FontWeight.Bold)
        // Each agent's list starts with a row that clears the model. It counts as selected when
        // current is null, or when it is "default" for Codex only.
        ModelInfo(null, "Как на компьютере", "Использовать модель, выбранную по умолчанию на компьютере").let { dflt ->
            SimpleModelRow(dflt, current == null || (current == "default" && agent == AgentKind.codex)) { onSelect(null) }
        }
        list.forEach { m ->
            SimpleModelRow(m, current == m.id) { onSelect(m.id) }
        }
    }
}

@Composable
private fun SimpleModelRow(m: ModelInfo, active: Boolean, onClick: () -> Unit) {
    ChoiceRow(
        title = m.displayName,
        description = m.description,
        selected = active,
        badge = m.id.takeIf { it != m.displayName },
        onClick = onClick,
    )
}

@Composable
private fun ModelEffortGroups(
    grouped: Map<AgentKind, List<ModelInfo>>,
    currentModel: String?,
    effort: String?,
    russianOnly: Boolean,
    onModel: (String?) -> Unit,
    onEffort: (String) -> Unit,
) {
    // Agent headers, and the agent name in the top model label, appear only when more than one
    // agent is listed.
    val showAgentLabels = grouped.size > 1
    grouped.forEach { (agent, models) ->
        if (showAgentLabels) {
            Text(agentName(agent), style = MaterialTheme.typography.labelLarge, color = HaInk, fontWeight = FontWeight.Bold)
        }
        ModelEffortSection(
            agent = agent,
            models = models,
            currentModel = currentModel,
            effort = effort,
            russianOnly = russianOnly,
            topModelLabel = if (showAgentLabels) "Модель на компьютере (${agentName(agent)})" else "Модель на компьютере",
            onModel = onModel,
            onEffort = onEffort,
        )
    }
}
