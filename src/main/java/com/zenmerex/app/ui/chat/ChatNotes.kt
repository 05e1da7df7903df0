package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.MessageSources
import com.zenmerex.app.core.model.SenderRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.GeneratedImageUpdatesFlatMap
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.settings.isWindows
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.serialization.json.JsonObject

/** A note as shown: a source's line names who set it when that is another chat. */
internal fun noteShown(sessionId: State<String?>, sessions: State<Map<String, SessionInfo>>, accountSettings: State<JsonObject?>, note: ChatItem.Note): ChatItem.Note {
    val source = note.source ?: return note
    val by = source.by?.takeIf { it != sessionId.value && it in sessions.value } ?: return note
    return note.copy(text = MessageSources.line(source, MessageSenders.label(SenderRef(by, null, false, null), sessions.value, accountSettings.value)))
}

/** A note's button: «Открыть чат» opens its chat, «Войти» the agent's sign-in on the chat's computer. */
internal fun noteAction(session: SessionInfo?, machines: State<Map<String, MachineInfo>>, ui: ChatScreenUi, onOpenSession: (String) -> Unit, note: ChatItem.Note): () -> Unit = {
    when (note.action) {
        ChatItem.Note.Action.OpenChat -> note.target?.let(onOpenSession)
        ChatItem.Note.Action.SignIn -> machines.value[session?.machineId]?.let { m ->
            session?.agent?.let { ui.signIn = TerminalLaunch.signIn(m.id, it.id, it.title, m.isWindows) }
        }
        null -> Unit
    }
}

/** A note or a group of notes in the history; «Открыть чат» opens the chat by [open] (the row's, as a notification opens it). */
@Composable
internal fun ChatNoteRow(item: ChatItem, controller: ChatController, ui: ChatScreenUi, open: (String) -> Unit) {
    val client = controller.client
    val sessionId = controller.sessionId.collectAsState()
    val sessions = client.sessions.collectAsState()
    val shown = NoteShownAction(sessionId, sessions, client.accountSettings.collectAsState())
    val action = NoteActionFactory(sessions.value[sessionId.value], client.machines.collectAsState(), ui, open)
    if (item is ChatItem.NoteGroup) NoteGroupView(item, shown, action)
    if (item is ChatItem.Note) NoteView(shown(item), action(item))
}

/** The images the chat's agent made, scanned again while it works. */
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
internal fun rememberGeneratedImages(client: HappierClient, sessionId: String?): State<List<HappierClient.FsEntry>> =
    remember(client, sessionId) {
        // The first four are the scan's context (a change empties the list); the last only starts a scan.
        client.sessions.map { all ->
            all[sessionId ?: ""]?.let { s ->
                listOf(s.machineId, client.machines.value[s.machineId]?.homeDir, s.metadata["codexSessionId"].str, s.metadata["providerSessionId"].str, s.isWorking)
            }
        }.distinctUntilChanged().transformLatest(GeneratedImageUpdatesFlatMap(Ref.ObjectRef(), client, sessionId ?: ""))
    }.collectAsState(emptyList())

/** The generated images modified between [start] and [end], as files on the chat's computer. */
internal fun genTargets(genImages: State<List<HappierClient.FsEntry>>, session: SessionInfo?, sessionId: State<String?>, start: Long, end: Long): List<FileTarget> {
    val machine = session?.machineId ?: return emptyList()
    return genImages.value.filter { (it.modified ?: 0L) in start..end }.map { FileTarget(machine, it.path, sessionId.value, it.name, it.size) }
}
