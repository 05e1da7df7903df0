/*
 * Asks the server, through the client, to run one automation at once by its id.
 */
package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

/**
 * Run the automation immediately.
 */
internal suspend fun runAutomationNowFor(
    client: HappierClient,
    automation: HappierClient.Automation,
) {
    // No local state changes here; any exception from this call reaches the caller.
    client.runAutomationNow(automation.id)
}
