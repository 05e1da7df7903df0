/*
 * Bundles the settings for one launch into an immutable value, where machineId, directory, modelId
 * and effort may be null and the trailing settings default to off or null.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.neural.ProviderSelection

/**
 * As a data class, configs with equal fields compare equal, and copy() yields a changed config
 * while leaving this one as it is.
 */
data class LaunchConfig(
    val agent: AgentKind,
    val machineId: String?,
    val directory: String?,
    val modelId: String?,
    val effort: String?,
    val permissionMode: String,
    val planMode: Boolean = false,
    val account: ConnectedAccounts.Choice? = null,
    val subagents: Boolean = false,
    val writeAsMe: Boolean = false,
    /** Null when no provider was picked for this chat. */
    val provider: ProviderSelection? = null,
)
