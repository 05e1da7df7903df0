package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.sync.Transcript
import com.zenmerex.app.ui.common.AppText
import kotlinx.coroutines.flow.flowOf

/** The chat [sessionId] where the shell shows a work chat: its controller from the shell's registry, read as it is shown. */
@Composable
fun WorkChat(sessionId: String, modifier: Modifier = Modifier) {
    val registry = LocalChatRegistry.current ?: return
    val controller = remember(registry, sessionId) { registry.forSession(sessionId) }
    val host = remember(controller) {
        ChatScreenHost(onScreen = { true }, historyReady = { _, _, _ -> true }, onRead = { sid, seq -> markRead(controller.client, sid, seq) })
    }
    ChatScreen(controller, host, modifier)
}

/** The chat of [controller]: its history, older pages loaded on scrolling up, and the composer. */
@Composable
fun ChatScreen(controller: ChatController, host: ChatScreenHost, modifier: Modifier = Modifier) {
    val sessionId by controller.sessionId.collectAsState()
    ChatScreenBody(controller, host, sessionId, modifier)
}

@Composable
internal fun ChatScreenBody(controller: ChatController, host: ChatScreenHost, sessionId: String?, modifier: Modifier) {
    val client = controller.client
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(controller) { controller.messages.collect { snackbar.showSnackbar(it) } }
    LaunchedEffect(sessionId) {
        if (sessionId != null) {
            client.openSession(sessionId, viewing = true)
            runCatching { client.refreshPending(sessionId) }
        }
    }
    val transcript by remember(sessionId) { sessionId?.let(client::transcript) ?: flowOf(Transcript()) }
        .collectAsState(Transcript())
    val pending by remember(sessionId) { sessionId?.let(client::pending) ?: flowOf(emptyList()) }
        .collectAsState(emptyList())
    val outgoing by controller.outgoing.collectAsState()
    // Outgoing messages stay on screen until the relay has them: queued for the agent or in the history.
    val items = remember(transcript, pending, outgoing) {
        val rows = transcript.rows.values.sortedBy { it.seq }
        buildChatItems(
            ChatNormalizer.normalize(rows), outgoing,
            pending.mapTo(HashSet()) { it.localId }, rows.mapNotNullTo(HashSet()) { it.localId },
        )
    }
    val reversed = items.asReversed()
    val list = chatListState()
    val sessions by client.sessions.collectAsState()
    val session = sessionId?.let(sessions::get)
    // The host's read terms: the chat is read, and its notifications go, once its newest item is seen.
    ReadVisibleChat(client, session, list, reversed.firstOrNull()?.key, session != null && host.historyReady(transcript, session, items),
        host.onScreen(), wholeTail = host.wholeTail, onRead = host.onRead, onReadPending = host.onReadPending)
    OlderPagesAtTop(
        list, sessionId, { transcript },
        canLoad = sessionId != null && transcript.hasMoreOlder && !transcript.loading,
        load = { sessionId?.let { client.loadOlder(it, list) } },
    )
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            host.header?.invoke(this)
            LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag(CHAT_LIST_TAG), state = list, reverseLayout = true) {
                items(reversed.size, key = { reversed[it].key }) { i -> ChatScreenRow(reversed[i], controller) }
            }
            ChatComposer(controller, host)
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

/** One row of the history: own messages and agent replies; other kinds wait for their renderers. */
@Composable
private fun ChatScreenRow(item: ChatItem, controller: ChatController) {
    when (item) {
        is ChatItem.User -> UserBubble(
            item,
            onRetry = item.localId?.takeIf { item.state == "failed" }?.let { id -> { controller.retry(id) } },
            onEditAgain = { controller.editAgain(item.text) },
            onResend = { controller.resend(item.text) },
            onReply = { controller.replyTo(ReplyRef(item.key, item.seq, item.localId, "Вы", item.text, true)) },
        )
        is ChatItem.AgentText -> AgentMarkdown(
            item,
            onReply = { controller.replyTo(ReplyRef(item.rowId, item.seq, null, "Агент", item.text, false)) },
        )
        else -> Unit
    }
}

/** The composer: the reply being written, the attachments, the draft and the send button. */
@Composable
internal fun ChatComposer(controller: ChatController, host: ChatScreenHost) {
    val draft by controller.draft.collectAsState()
    val attachments by controller.attachments.collectAsState()
    val replying by controller.replying.collectAsState()
    val busy by controller.busy.collectAsState()
    val enterToSend = controller.prefs.enterToSend
    val canSend = draft.text.isNotBlank() || attachments.isNotEmpty()
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        replying?.let { ReplyBar(it, onCancel = { controller.replyTo(null) }) }
        if (attachments.isNotEmpty()) AttachmentChips(attachments.map { it.ref() }, Modifier.fillMaxWidth().padding(bottom = 4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Surface(Modifier.weight(1f), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                // The draft's own field, tables edited in their grid; MarkdownInput's highlighting stays off (its patterns are blanked).
                ComposerTextArea(
                    draft, controller::setDraft, onFormat = { controller.setDraft(it(controller.draft.value)) },
                    sizeModifier = Modifier.testTag(COMPOSER_TAG), placeholder = "Сообщение",
                    transformation = VisualTransformation.None,
                    onKey = { e ->
                        formattingShortcut(e)?.let { controller.setDraft(it(controller.draft.value)); return@ComposerTextArea true }
                        val send = e.type == KeyEventType.KeyDown && e.key == Key.Enter && enterToSend && !e.isShiftPressed
                        if (send) controller.send()
                        send
                    },
                    onSend = { controller.send() }, focusRequester = host.inputFocus,
                )
            }
            SendButton(
                canSend = canSend, busy = busy, hueOverride = null, contentDescription = "Отправить",
                onClick = { controller.send() }, modifier = Modifier.padding(start = 6.dp).testTag(SEND_TAG),
            )
        }
    }
}

private fun AttachmentDraft.ref() = com.zenmerex.app.core.model.AttachmentRef(name, null, mimeType, sizeBytes, file.path)

const val CHAT_LIST_TAG = "chat-list"
const val COMPOSER_TAG = "chat-composer"
const val SEND_TAG = "chat-send"
