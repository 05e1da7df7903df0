/*
 * Deletes an automation through the client, identified only by its id.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

private suspend fun runDeleteAutomation(client: HappierClient, automation: HappierClient.Automation) {
    client.deleteAutomation(automation.id)
}
