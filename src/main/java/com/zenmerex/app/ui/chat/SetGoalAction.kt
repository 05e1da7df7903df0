package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionGoal
import com.zenmerex.app.core.sync.HappierClient

/** Ставит цель сессии; статус "active" передаётся, только если цель уже есть; без [budgetSteps] лимит снимается. */
suspend fun setGoalAction(objective: String, budgetSteps: Long?, goal: SessionGoal?, client: HappierClient, sessionId: String) {
    // A null budgetSteps sends clearTokenBudget = true; with no goal yet, the status is sent as
    // null.
    client.setGoal(sessionId, objective, if (goal != null) "active" else null, tokenBudget = budgetSteps, clearTokenBudget = budgetSteps == null)
}
