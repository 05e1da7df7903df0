/*
 * Chooses how an alarm action can be undone and checks whether a dismissal took effect.
 */
package com.zenmerex.app.phone

import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneUndo

object AlarmUndo {
    const val DISMISS_WITHIN_MS = 24L * 60 * 60 * 1000

    fun after(a: PhoneActions.Action.Alarm, outcome: RoleCheck.Outcome, now: Long, dismissWorks: Boolean? = null): PhoneUndo {
        if (outcome !is RoleCheck.Outcome.Set) return PhoneUndo.OpenAlarms
        val firing = outcome.alarm.at
        // Cancel is offered only for a one-off alarm firing within 24 hours, and not when
        // dismissal is known to fail; an alarm 25 hours away gives OpenAlarms.
        return if (a.days.isEmpty() && firing - now <= DISMISS_WITHIN_MS && dismissWorks != false) {
            PhoneUndo.Cancel
        } else PhoneUndo.OpenAlarms
    }

    private fun Long?.firesMinute(at: Long) = this != null && this >= at && this < at + 60_000

    fun confirmed(at: Long, before: Long?, after: Long?) = before.firesMinute(at) && !after.firesMinute(at)
}
