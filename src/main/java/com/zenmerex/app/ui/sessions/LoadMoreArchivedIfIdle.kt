package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.State
import com.zenmerex.app.core.sync.ArchivedChats
import com.zenmerex.app.core.sync.HappierClient

/** Loads the next archive page unless a load is already running or the last one failed. */
internal suspend fun loadMoreArchivedIfIdle(
    client: HappierClient,
    archiveState: State<ArchivedChats.State>,
) {
    // The state is read once, so both checks see the same snapshot.
    val s = archiveState.value
    // Skips the call while a load is running, and never retries while an error is set.
    if (s.loading || s.error != null) return
    client.archivedChats.loadMore()
}
