/*
 * Lets the owner choose which other chats may reach one chat without confirmation, and sums that
 * choice up in one line. The sheet seeds an editable list from the chat's stored trust and offers
 * every other peer as a toggle row sorted by title. Сохранить hands the list to savePeerTrust. The
 * saving flag disables the rows and the button and marks the sheet busy, while error holds any
 * message shown above the button.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.peers.setChatPeerTrust
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PillButton
import kotlinx.coroutines.launch

/** One line for whom a chat takes messages from without asking: nobody, the names, or how many. */
fun peerTrustSummary(trust: List<PeerHolds.Trust>): String = when {
    // An empty list has no names to show, so a fixed phrase stands in.
    trust.isEmpty() -> "Ни от кого"
    // One or two entries are named, falling back to folder and then to «чат». Three entries give
    // «3 собеседников» from the next branch.
    trust.size <= 2 -> trust.joinToString { it.name ?: it.folder ?: "чат" }
    else -> "${trust.size} собеседников"
}

/**
 * «Принимать без подтверждения от…» for the chat [assistant]: the other chats ([peers]) whose
 * messages it takes without holding them for the owner. Saved to the chat's metadata; the sheet
 * closes only once that worked.
 */
@Composable
fun ChatPeerTrustSheet(
    client: HappierClient,
    assistant: SessionInfo,
    peers: Map<String, SessionInfo>,
    onDismiss: () -> Unit,
) {
    // Keying on assistant.id reseeds the selection when the sheet opens for another chat, and the
    // state list makes each toggle recompose the rows.
    val chosen = remember(assistant.id) { PeerHolds.chatTrust(assistant).toMutableStateList() }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The chat itself is filtered out, so it can never appear as its own peer.
    val candidates = peers.values.filter { it.id != assistant.id }.sortedBy { it.title }.map {
        PeerTrustCandidate(PeerHolds.Trust(sessionId = it.id, name = it.title), it.title, it.host, Assistants.isAssistant(it))
    }
    AdaptiveSheet(onDismiss = onDismiss, busy = saving.value) {
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Принимать без подтверждения от…", style = MaterialTheme.typography.titleLarge)
            Hint("Сообщения из этих чатов доходят до «${assistant.title}» сразу, без вашего подтверждения.")
            if (candidates.isEmpty()) Hint("Других чатов пока нет.")
            else Group {
                candidates.forEach { c ->
                    ChoiceRow(
                        if (c.assistant) "${c.title} · ассистент" else c.title,
                        c.subtitle,
                        selected = chosen.any { it.id == c.trust.id },
                        enabled = !saving.value,
                    ) {
                        // removeAll returns false when no entry has this id, so one call both
                        // detects and undoes a selection.
                        if (!chosen.removeAll { it.id == c.trust.id }) chosen.add(c.trust)
                    }
                }
            }
            error.value?.let { Notice(it, true) }
            PillButton("Сохранить", {
                saving.value = true
                error.value = null
                // saving is set before the launch, so a second tap finds the button already
                // disabled.
                scope.launch { savePeerTrust({ client.setChatPeerTrust(assistant.id, it) }, chosen, onDismiss, error, saving) }
            }, enabled = !saving.value)
        }
    }
}
