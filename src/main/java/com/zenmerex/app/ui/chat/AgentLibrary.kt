/*
 * Holds Compose snapshot state for an agent chat: shared media, message contents, places keyed by
 * string, a notice and a round counter. Composables that read these properties recompose when they
 * are reassigned.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SessionMessageContents

class AgentLibrary {
    class Place(
        val row: String,
        val seq: Long,
        val author: String,
    )

    var library by mutableStateOf<ChatSharedMedia?>(null)
    var contents by mutableStateOf<SessionMessageContents?>(null)
    var places by mutableStateOf<Map<String, Place>>(emptyMap())
    var notice by mutableStateOf<String?>(null)
    var round by mutableIntStateOf(0)
}
