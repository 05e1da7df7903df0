/*
 * Wraps a base session comparator and settles its ties by comparing session ids; whenever base
 * returns nonzero, its result stands.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo

/**
 * При равенстве в [base] — по id сессии.
 */
class SessionIdOrder(private val base: Comparator<SessionInfo>) : Comparator<SessionInfo> {
    override fun compare(a: SessionInfo, b: SessionInfo): Int {
        val r = base.compare(a, b)
        return if (r != 0) r else compareValues(a.id, b.id)
    }
}
