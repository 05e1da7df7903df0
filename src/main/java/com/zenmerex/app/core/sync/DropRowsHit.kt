package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.MessageChanges

/** dropRows' `hit` predicate, bound to one removal. */

internal class DropRowsHit(private val removed: MessageChanges.Removed) : (String, String) -> Boolean {
    /**
     * Each instance is bound to a single removal, and every check delegates to dropRowsHit.
     */
    override fun invoke(sid: String, msgId: String): Boolean = HappierClient.dropRowsHit(removed, sid, msgId)
}
