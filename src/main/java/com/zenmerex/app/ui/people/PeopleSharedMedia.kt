/*
 * Shows a people chat's shared media panel. It derives a chat reference from the client's
 * credentials and the session id, and turns the messages into session contents. An effect then
 * builds the shared media list from those contents. Each entry opens through the client's media
 * repository, using the remote files and the file opener taken from composition locals.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatSharedMediaPanel
import com.zenmerex.app.ui.chat.SharedMediaViewState
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.files.LocalOpenFile
import com.zenmerex.app.ui.files.LocalRemoteFiles
import com.zenmerex.app.ui.files.MediaThumb

/** The person or group chat's media, files and links by tab, built from its [messages]; an entry opens its file or link. */
@Composable
internal fun PeopleSharedMedia(client: HappierClient, sessionId: String, messages: List<People.Message>, title: String, onBack: () -> Unit) {
    val chat = remember(sessionId) { ChatRef(AccountRef.fromCredentials(client.creds), ChatKind.People, sessionId) }
    // A message with no fromName is attributed to the chat title.
    val contents = remember(messages) { SessionMessageContents.people(chat, messages, { it.fromName ?: title }) }
    // Null until the first build finishes, and the panel treats null as still scanning. It is
    // keyed on chat, so a different session starts again from null.
    val media = remember(chat) { mutableStateOf<ChatSharedMedia?>(null) }
    // Reruns whenever contents changes, which is whenever messages changes. The previous result is
    // passed in, or an empty list for this chat on the first run.
    LaunchedEffect(contents) { media.value = buildSharedMediaAction(contents, messages, media.value ?: ChatSharedMedia(chat, emptyList())) }
    val remote = LocalRemoteFiles.current
    val openFile = LocalOpenFile.current
    // An entry without an attachment resolves to null, so it neither opens nor gets a thumbnail.
    val target = { e: SharedMediaEntry -> e.attachment?.let { client.mediaRepository.target(contents, it.handle, remote) } }
    // The trailing Unit makes the lambda return Unit whether or not a target was found.
    val open = { e: SharedMediaEntry -> target(e)?.let(openFile); Unit }
    ChatSharedMediaPanel(
        media.value, remember { SharedMediaViewState() }, scanning = media.value == null, complete = true, notice = null, onRound = {},
        onOpen = open, actions = { emptyList() }, isCurrent = { true },
        thumb = { e, m -> target(e)?.let { MediaThumb(it, null, 48.dp, inBlock = m, onClick = {}) } },
        canPlay = { it.attachment?.kind == AttachmentKind.Image }, row = { AppText(it.name) }, openCurrent = open,
        before = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") }
                AppText(title)
            }
        },
        onTabsAtTop = {}, history = null,
    )
}
