package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.MachineCage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StartupIssue
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.runCageSetup

/** Auto-repair for startup warnings. Cage runs the cage setup on the chat's machine;
 *  Copy repairs the subscription copy over machine RPC. After the fix the session is
 *  resumed again. Throws a human-readable message on failure. */
suspend fun repairStartupIssue(client: HappierClient, session: SessionInfo, issue: StartupIssue) {
    // Fails before any repair when the session has no machine.
    val machineId = checkNotNull(session.machineId) { "Неизвестен компьютер чата" }
    when (issue) {
        StartupIssue.Cage -> {
            val status = runCageSetup(client, machineId) { }
            // Setup counts only when it ends Ready; otherwise the status text becomes the error.
            check(status.state == MachineCage.State.Ready) { MachineCage.text(status) }
        }
        // Not repaired at first: try resuming; if it still fails with this issue, repair once more.
        StartupIssue.Copy -> if (!repairSubscriptionCopy(client, machineId, session)) {
            try {
                client.resumeSession(session.id)
                // Resume already succeeded, so the final resume is skipped.
                return
            } catch (e: IllegalStateException) {
                // Only a failure whose message equals the issue title triggers the second repair;
                // other errors propagate.
                if (e.message != issue.title) throw e
                check(repairSubscriptionCopy(client, machineId, session)) { "Не удалось восстановить рабочую копию подписки" }
            }
        }
        // No automatic repair exists here, and the session is not resumed.
        StartupIssue.Other -> return
    }
    client.resumeSession(session.id)
}

private suspend fun repairSubscriptionCopy(client: HappierClient, machineId: String, session: SessionInfo): Boolean {
    val repair = client.machineRpc(
        machineId, "zenmerex.subscription.copy.repair", jsonOf("sessionId" to session.id),
    )
    // A missing or non-true "repaired" counts as not repaired.
    return repair["repaired"].getBool() == true
}
