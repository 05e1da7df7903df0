/*
 * Renders the body of a chat-settings sheet as a fixed top-to-bottom sequence: a title or custom
 * header, a quota line, restart and update notices, an agent picker, then model, effort,
 * permission, mode and peer-trust groups. Every choice goes back to the caller through the on*
 * callbacks. The only local state is the model search query, which feeds the filtered model list.
 * The optional slots (header, top, modelControls, accountControls, extra) either replace a section
 * or insert content at fixed points in that order.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModeInfo
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.findModel
import com.zenmerex.app.core.model.pickable
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.QuotaInline

/**
 * Emits its children with no layout wrapper of its own, so the caller's container decides how they
 * are arranged.
 */
@Composable
fun SessionParamsContent(
    agent: AgentKind?,
    models: List<ModelInfo>,
    currentModel: String?,
    appliedModel: String?,
    effort: String?,
    permission: String,
    modes: List<ModeInfo>,
    currentMode: String?,
    planSupported: Boolean,
    planEnabled: Boolean,
    showAgentPicker: Boolean,
    onAgent: (AgentKind) -> Unit,
    onModel: (String) -> Unit,
    onEffort: (String) -> Unit,
    onPermission: (String) -> Unit,
    onMode: (String?) -> Unit,
    onPlan: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    agents: List<String>? = null,
    usage: ProviderUsage? = null,
    peerTrust: String? = null,
    onPeerTrust: () -> Unit = {},
    restartReason: String? = null,
    permissionNote: String? = null,
    onRestart: () -> Unit = {},
    agentUpdate: String? = null,
    updatingAgent: Boolean = false,
    onUpdateAgent: () -> Unit = {},
    title: String = "Настройки чата",
    modelControls: (@Composable () -> Unit)? = null,
    accountControls: (@Composable () -> Unit)? = null,
    header: (@Composable () -> Unit)? = null,
    top: (@Composable () -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null,
    showPermissions: Boolean = true,
    defaultModelHint: String = "Модель, выбранная агентом",
    russianOnly: Boolean = false,
    subagents: Boolean? = null,
    onSubagents: (Boolean) -> Unit = {},
    writeAsMe: Boolean? = null,
    onWriteAsMe: (Boolean) -> Unit = {},
) {
    // The query survives recomposition, is handed to modelGroupContent and is read by pickable
    // below to build the visible list.
    val query = remember { mutableStateOf("") }
    if (header != null) header() else AppText(title, style = MaterialTheme.typography.titleLarge)
    usage?.let { QuotaInline(it, Modifier.padding(top = 6.dp)) }
    restartReason?.let { Notice(it, actionLabel = "Перезапустить чат", onAction = onRestart) }
    agentUpdate?.let {
        Notice(
            it,
            actionLabel = if (updatingAgent) "Обновляю…" else "Обновить",
            onAction = { if (!updatingAgent) onUpdateAgent() },
        )
    }

    if (showAgentPicker) {
        // A null agents list shows every AgentKind; otherwise the selected agent stays visible
        // even when missing from the list, e.g. agents = [x] with agent Y shows both X and Y.
        val shown = AgentKind.entries.filter { a -> agents == null || a.id in agents || a == agent }
        Group { agentGroupContent(shown, agent, onAgent, this) }
    }

    top?.invoke()

    val visible = models.pickable(query.value)
    // "default" is not looked up as a model id.
    val current = models.findModel(currentModel?.takeIf { it != "default" })
    // Falls back to the raw currentModel string when no model matches, so "default" or an unknown
    // id can still be marked.
    val currentMarker = current?.id ?: currentModel

    if (modelControls != null) {
        modelControls()
    } else {
        // The empty-list hint takes priority; the pending-change hint needs both ids non-null and
        // different, e.g. applied "a" with current "b".
        val hint =
            if (models.isEmpty()) "Список моделей появится, когда агент опубликует его. Сейчас используется модель по умолчанию."
            else if (appliedModel != null && currentModel != null && appliedModel != currentModel)
                "Сейчас работает $appliedModel — новая модель применится со следующего хода"
            else null
        Group("Модель", body = hint) {
            modelGroupContent(models, query, defaultModelHint, currentModel, onModel, visible, russianOnly, currentMarker, this)
        }
    }
    accountControls?.invoke()
    EffortGroup(models, currentModel, effort, russianOnly, onEffort)
    permissionNote?.let { Notice(it) }
    if (showPermissions) PermissionsGroup(agent, permission, onPermission)

    // The disabled flag is supplied by whichever mode group invokes this row.
    val planRow: @Composable (Boolean) -> Unit = { rowDisabled ->
        planRowContent(subagents, agent, onSubagents, writeAsMe, onWriteAsMe, rowDisabled)
    }

    // Plan support takes precedence; otherwise the group appears only when there are modes or when
    // subagents or writeAsMe is non-null.
    if (planSupported) {
        Group("Режим") { planToggleGroupContent(planEnabled, onPlan, planRow, this) }
    } else if (modes.isNotEmpty() || subagents != null || writeAsMe != null) {
        Group("Режим") { modesGroupContent(modes, planRow, currentMode, onMode, this) }
    }

    peerTrust?.let { PeerTrustGroup(it, onPeerTrust) }

    // The extra slot always renders last, after every built-in group.
    extra?.invoke()
}
