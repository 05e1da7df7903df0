package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

/**
 * Delete the automation and dismiss the sheet once the call returns.
 */
internal suspend fun deleteAutomationAndClose(
    client: HappierClient,
    automation: HappierClient.Automation,
    onClose: () -> Unit,
) {
    client.deleteAutomation(automation.id)
    // Reached only if the delete returns, so a throw keeps the sheet open.
    onClose()
}
