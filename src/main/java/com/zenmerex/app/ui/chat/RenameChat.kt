package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient

/**
 * Renames session [sid] to the trimmed value held in [nameState].
 */
public suspend fun renameChat(
    client: HappierClient,
    sid: String,
    nameState: MutableState<String>,
) {
    // Trimmed before sending; a blank name is still sent as an empty title.
    val name = nameState.value.trim()
    client.rename(sid = sid, title = name)
}
