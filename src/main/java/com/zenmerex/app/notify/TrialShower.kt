/*
 * Function object that forwards a session id and title to showTrial and returns its possibly null
 * result.
 */
package com.zenmerex.app.notify

/** Bound reference to [AgentNotifier.showTrial]. */
internal class TrialShower(private val notifier: AgentNotifier) : (String, String) -> String? {
    override fun invoke(sessionId: String, title: String): String? =
        notifier.showTrial(sessionId, title)
}
