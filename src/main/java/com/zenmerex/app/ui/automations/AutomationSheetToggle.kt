package com.zenmerex.app.ui.automations

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient

/**
 * Enable or disable the automation on the server, then reflect the new state
 * into the local `enabled` mutable state once the call returns.
 */
internal suspend fun toggleAutomation(
    client: HappierClient,
    automation: HappierClient.Automation,
    on: Boolean,
    enabled: MutableState<Boolean>,
) {
    client.setAutomationEnabled(automation.id, on)
    // Set only after the server call returns, so a throw leaves the toggle unchanged.
    enabled.value = on
}
