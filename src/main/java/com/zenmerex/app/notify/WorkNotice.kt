/*
 * Immutable record of one finished work item's result, tied to an account, assistant and session;
 * belongsTo requires all three keys to match exactly.
 */
package com.zenmerex.app.notify

data class WorkNotice(
    val account: String, val sessionId: String, val assistantKey: String,
    val rowId: String, val sourceKind: Kind, val sourceId: String,
    val outcome: String, val at: Long, val text: String, val sourceKey: String,
) {
    enum class Kind { Assignment, Plan }

    fun belongsTo(account: String, assistantKey: String, sessionId: String) =
        this.account == account && this.assistantKey == assistantKey && this.sessionId == sessionId
}
