/*
 * Builds the Markdown export of a session's chat. Raw rows are normalized, narrowed to the turns
 * PeerTurns reports for this session, and mapped to per-item contents. ChatExport then renders
 * them with the session title, the agent name and a shortened path.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatExport
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.PeerTurns
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileContext

/** Markdown всего чата сессии для экспорта. */
fun exportChatMarkdown(
    rows: List<RawMessage>, client: HappierClient, session: SessionInfo,
    contentAccount: AccountRef, fileCtx: FileContext, agent: AgentKind?, opts: ChatExport.Options,
): String {
    val norm = ChatNormalizer.normalize(rows)
    // Reads the client's current sessions value, so the turns kept depend on the sessions known at
    // call time.
    val visible = PeerTurns.sends(norm, client.sessions.value, session.id)
    // Contents are built for the Work chat of contentAccount. isGone asks the client's message
    // changes about each message by session, relay id and local id.
    val itemMaps = SessionMessageContents.agent(
        chat = ChatRef(contentAccount, ChatKind.Work, session.id),
        context = MessageFileContext(fileCtx.machineId, fileCtx.cwd, fileCtx.home),
        items = visible,
        rows = rows,
        isGone = { address -> client.messageChanges.isGone(session.id, address.relayId, address.localId) },
    )
    // Example: /home/dev/proj becomes ~/proj. Only a leading /home/<name> is replaced. A missing
    // agent is titled Агент.
    return ChatExport.markdown(session.title, agent?.title ?: "Агент", session.path?.replace(Regex("^/home/[^/]+"), "~"), visible, opts, contents = itemMaps)
}
