package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.model.AgentKind

/**
 * Prefill data for opening the automation editor. Bundles the name, prompt and
 * the session/machine/directory/agent anchors.
 */
data class AutomationPrefill(
    val name: String = "",
    val prompt: String = "",
    val targetSessionId: String? = null,
    val machineId: String? = null,
    val directory: String? = null,
    /** When non-null, seeds the editor's agent toggle. */
    val agent: AgentKind? = null,
)
