/*
 * Turns an automation on or off through the client, by its id and the on flag.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

private suspend fun runSetAutomationEnabled(
    client: HappierClient,
    automation: HappierClient.Automation,
    on: Boolean,
) {
    client.setAutomationEnabled(automation.id, on)
}
