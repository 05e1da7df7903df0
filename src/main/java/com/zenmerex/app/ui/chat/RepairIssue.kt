package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StartupIssue
import com.zenmerex.app.core.sync.HappierClient

/**
 * Client and session are fixed at construction while the issue comes with each call, so one
 * instance can repair several issues.
 */
internal class RepairIssue(private val client: HappierClient, private val session: SessionInfo) {
    suspend operator fun invoke(issue: StartupIssue) {
        client.repairStartupIssue(session, issue)
    }
}
