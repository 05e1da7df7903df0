/*
 * Turns attachment handles into leased files, full-size or thumbnail, and invalidates them per
 * handle or per whole message.
 */
package com.zenmerex.app.core.contracts

import kotlinx.coroutines.flow.StateFlow

interface MediaRepository {
    /**
     * Returns null unless an implementation overrides it.
     */
    fun mimeType(handle: AttachmentHandle): String? = null
    val changes: StateFlow<Long>
    suspend fun materialize(handle: AttachmentHandle): ActionOutcome<out MediaLease>
    suspend fun thumbnail(handle: AttachmentHandle, maxEdgePx: Int): ActionOutcome<out MediaLease>
    suspend fun invalidate(handle: AttachmentHandle)
    suspend fun invalidate(message: MessageRef)
}
