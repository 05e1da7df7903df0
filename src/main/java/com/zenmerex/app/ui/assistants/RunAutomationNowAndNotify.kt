/*
 * Starts an automation at once through the client by its id, then sets a notice for the user.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient

private suspend fun runAutomationNowAndNotify(
    client: HappierClient,
    automation: HappierClient.Automation,
    notice: MutableState<String?>,
) {
    client.runAutomationNow(automation.id)
    // Runs only if runAutomationNow returns without throwing.
    notice.value = "Запущено — чат появится через несколько секунд"
}
