/*
 * Pairs a startup issue with a suspending repair callback, and invoking the object runs that
 * repair.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.StartupIssue

private class RepairStartupIssue(
    private val onRepair: suspend (StartupIssue) -> Unit,
    private val startup: StartupIssue,
) {
    suspend operator fun invoke() = onRepair(startup)
}
