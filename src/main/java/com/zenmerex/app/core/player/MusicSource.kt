/*
 * Playlist backing for one chat, exposing a change signal plus load and snapshot calls, both
 * suspending.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.contracts.ChatRef
import kotlinx.coroutines.flow.Flow

/** Where a playlist reads its items from. */
interface MusicSource {
    /** The chat this source reads. */
    val chat: ChatRef

    val changes: Flow<Unit>

    suspend fun loadAll()

    suspend fun snapshot(): List<PlayItem>
}
