/*
 * Draws a sender's label, computed from the sender, current sessions and account settings, and
 * makes it tappable only when the sender's session id is a key of the sessions map.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.SenderRef
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject

/** Renders the label for [to], tappable when its session is known. */
private class SenderLabelContent(
    private val to: SenderRef,
    private val sessions: State<Map<String, SessionInfo>>,
    private val accountSettings: State<JsonObject>,
    private val onOpenSession: (String) -> Unit,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        val label = MessageSenders.label(
            to,
            chatScreenBodySessions(sessions),
            chatScreenBodyAccountSettings(accountSettings),
        )
        // Null when the session id is not in the sessions map, in which case no tap handler is
        // passed.
        val open = to.sessionId.takeIf { it in chatScreenBodySessions(sessions) }
        // The callback is remembered per onOpenSession and session id, so a new one is made only
        // when either changes.
        PeerLabel(
            label,
            if (open == null) null else remember(onOpenSession, open) { OpenSessionAction(onOpenSession, open) },
            modifier,
            true,
        )
    }
}
