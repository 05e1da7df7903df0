/*
 * Sets the session goal to "paused" when it is "active", and to "active" for every other status.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionGoal
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun toggleGoalStatus(
    client: HappierClient,
    sessionId: String,
    goal: SessionGoal,
) {
    client.setGoal(sessionId, status = if (goal.status == "active") "paused" else "active")
}
