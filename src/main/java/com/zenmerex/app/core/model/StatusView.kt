/*
 * Carries a chat's status plus optional display details; an assignment is any status whose
 * assignedBy is set.
 */
package com.zenmerex.app.core.model

data class StatusView(
    val status: ChatStatus,
    val assignedBy: String? = null,
    val lit: Boolean = false,
    val queued: Int = 0,
    val pausedUntil: Long? = null,
    val wakeAt: Long? = null,
    val waitsForAssistant: Boolean = false,
    val asksPermission: Boolean = false,
    val background: Int = 0,
    val graceWindow: Boolean = false,
) {
    /**
     * Only a non-null assignedBy counts here.
     */
    val isAssignment: Boolean get() = assignedBy != null
}
