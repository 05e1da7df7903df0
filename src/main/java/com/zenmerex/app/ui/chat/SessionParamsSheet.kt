/*
 * Shows the chat settings sheet and decides whether a description has Russian text.
 * SessionParamsSheet builds nothing itself: it opens an AdaptiveSheet and passes every argument,
 * plus the sheet's content scope, on to sessionParamsSheetContent. The optional composable slots
 * and callbacks default to null or no-ops, so callers set only the parts they use.
 * russianDescription returns its input unchanged when any character falls in 'А'..'я' and null
 * otherwise. For example, "Привет" is returned as is, while "Hello", "" and null all give null.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModeInfo
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.ui.common.AdaptiveSheet

// Session parameters sheet: agent, model, effort, permission, mode and plan choices
// laid out inside an adaptive sheet.
@Composable
fun SessionParamsSheet(
    kind: AgentKind?, models: List<ModelInfo>, currentModel: String?, appliedModel: String?,
    effort: String?, permission: String, modes: List<ModeInfo>, currentMode: String?,
    planSupported: Boolean, planEnabled: Boolean, showAgentPicker: Boolean,
    onAgent: (AgentKind) -> Unit, onModel: (String) -> Unit, onEffort: (String) -> Unit,
    onPermission: (String) -> Unit, onMode: (String) -> Unit, onPlan: (Boolean) -> Unit,
    onDismiss: () -> Unit, agents: List<String>? = null,
    usage: com.zenmerex.app.core.model.ProviderUsage? = null,
    peerTrust: String? = null, onPeerTrust: () -> Unit = {},
    restartReason: String? = null, permissionNote: String? = null,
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
    // The same onDismiss closes the sheet and is also passed to the content.
    AdaptiveSheet(onDismiss = onDismiss) {
        // Arguments are positional, so their order must match sessionParamsSheetContent's
        // parameters exactly. Many share a type (String?, () -> Unit), so the compiler would not
        // catch a swap. The trailing this is the AdaptiveSheet content lambda's receiver.
        sessionParamsSheetContent(kind, models, currentModel, appliedModel, effort, permission, modes, currentMode,
            planSupported, planEnabled, showAgentPicker, onAgent, onModel, onEffort, onPermission, onMode, onPlan,
            onDismiss, agents, usage, peerTrust, onPeerTrust, restartReason, permissionNote, onRestart,
            agentUpdate, updatingAgent, onUpdateAgent, title, modelControls, accountControls, header, top, extra,
            showPermissions, defaultModelHint, russianOnly, subagents, onSubagents, writeAsMe, onWriteAsMe, this)
    }
}

/**
 * The sheet's content: the session parameters in a column that scrolls inside the sheet, clear of the
 * navigation bar. Choosing no mode (null) leaves the mode as it is.
 */
@Composable
internal fun sessionParamsSheetContent(
    kind: AgentKind?, models: List<ModelInfo>, currentModel: String?, appliedModel: String?,
    effort: String?, permission: String, modes: List<ModeInfo>, currentMode: String?,
    planSupported: Boolean, planEnabled: Boolean, showAgentPicker: Boolean,
    onAgent: (AgentKind) -> Unit, onModel: (String) -> Unit, onEffort: (String) -> Unit,
    onPermission: (String) -> Unit, onMode: (String) -> Unit, onPlan: (Boolean) -> Unit,
    onDismiss: () -> Unit, agents: List<String>?, usage: ProviderUsage?,
    peerTrust: String?, onPeerTrust: () -> Unit, restartReason: String?, permissionNote: String?,
    onRestart: () -> Unit, agentUpdate: String?, updatingAgent: Boolean, onUpdateAgent: () -> Unit,
    title: String, modelControls: (@Composable () -> Unit)?, accountControls: (@Composable () -> Unit)?,
    header: (@Composable () -> Unit)?, top: (@Composable () -> Unit)?, extra: (@Composable () -> Unit)?,
    showPermissions: Boolean, defaultModelHint: String, russianOnly: Boolean,
    subagents: Boolean?, onSubagents: (Boolean) -> Unit, writeAsMe: Boolean?, onWriteAsMe: (Boolean) -> Unit,
    scope: ColumnScope,
) = with(scope) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp).navigationBarsPadding()) {
        SessionParamsContent(kind, models, currentModel, appliedModel, effort, permission, modes, currentMode,
            planSupported, planEnabled, showAgentPicker, onAgent, onModel, onEffort, onPermission, { m -> m?.let(onMode) }, onPlan,
            onDismiss, agents, usage, peerTrust, onPeerTrust, restartReason, permissionNote, onRestart,
            agentUpdate, updatingAgent, onUpdateAgent, title, modelControls, accountControls, header, top, extra,
            showPermissions, defaultModelHint, russianOnly, subagents, onSubagents, writeAsMe, onWriteAsMe)
    }
}

// Returns the text only if it contains at least one Cyrillic letter in the range А..я.
fun russianDescription(value: String?): String? = value?.takeIf { text ->
    text.any { it in 'А'..'я' }
}
