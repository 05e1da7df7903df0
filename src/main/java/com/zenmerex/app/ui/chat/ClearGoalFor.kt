/*
 * Asks the client to clear the goal of the given session.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun clearGoalFor(
    client: HappierClient,
    sessionId: String,
) {
    client.clearGoal(sessionId)
}
