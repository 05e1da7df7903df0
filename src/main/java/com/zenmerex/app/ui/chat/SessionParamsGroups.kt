package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group

/** The session sheet's agent group: the picker over the [shown] agents. */
@Composable
internal fun agentGroupContent(shown: List<AgentKind>, agent: AgentKind?, onAgent: (AgentKind) -> Unit, scope: ColumnScope) =
    with(scope) { agentPicker(shown, agent) { it?.let(onAgent) } }

/** The session sheet's model group: the filter, the default row and the [visible] models; the default row chooses "default". */
@Composable
internal fun modelGroupContent(
    models: List<ModelInfo>,
    query: MutableState<String>,
    defaultModelHint: String,
    currentModel: String?,
    onModel: (String) -> Unit,
    visible: List<ModelInfo>,
    russianOnly: Boolean,
    currentMarker: String?,
    scope: ColumnScope,
) = with(scope) {
    sessionParamsBody(models, query, defaultModelHint, currentModel, currentMarker, visible, russianOnly) { onModel(it ?: "default") }
}

/** The helpers and write-as-me switches under the plan switch or the modes; [dividerFirst] opens them with a divider. */
@Composable
internal fun planRowContent(
    subagents: Boolean?,
    agent: AgentKind?,
    onSubagents: (Boolean) -> Unit,
    writeAsMe: Boolean?,
    onWriteAsMe: (Boolean) -> Unit,
    dividerFirst: Boolean,
) = Column { switchRows(subagents, agent, onSubagents, writeAsMe, onWriteAsMe, dividerFirst) }

/** The mode group of an agent with plan-first: its switch, then the other switches. */
@Composable
internal fun planToggleGroupContent(planEnabled: Boolean, onPlan: (Boolean) -> Unit, planRow: @Composable (Boolean) -> Unit, scope: ColumnScope) =
    with(scope) { planSwitchSection(planEnabled, onPlan, planRow) }

/** The trust the chat's agent gives other people's assistants; a tap opens its settings. */
@Composable
fun PeerTrustGroup(peerTrust: String, onPeerTrust: () -> Unit) = Group("Чужие ассистенты") {
    ChoiceRow(title = "Доверие", subtitle = peerTrust, chevron = true, onClick = onPeerTrust)
}
