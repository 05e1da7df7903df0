/*
 * Hosts a forward or share to several chats at once. It lists the account's unarchived chats,
 * newest first, each with a checkbox, plus a comment field and, outside shares, switches to hide
 * the sender or the captions. Sending maps each chosen chat id to a title and hands these, the
 * trimmed comment and the options to a ForwardMany remembered per ref. Its per-chat states drive a
 * spinner while sending and a coloured outcome line afterwards. When every chat has finished, a
 * summary note shows, onResult receives the result, and the sheet can close. A share first
 * prepares one copy of its files per target, and can start a new chat on an active machine and
 * send straight to it.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.SwitchRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The sheet that forwards messages (or shares what another app sent) to several chats at once: the account's chats
 * with a check each, a comment, and for a forward the choice to hide the sender or the captions. Each chosen chat
 * gets its own send through [ForwardMany]; its row shows the progress and then its outcome. [onResult] gets the
 * outcomes when every chat has answered; with [closeOnSuccess] the sheet closes when all of them got it.
 *
 * What is sent: [source] (messages of a chat), [origin] (a card from elsewhere) or [pending] (a share, sent with
 * [sendPendingOnce] after [preparePendingCopies] made a copy of its files for each chat). A forward goes through
 * [forwarder], else through [LocalForwarder]. A share may also start a new chat on a computer through [createChat].
 */
@Composable
fun ForwardSheet(
    client: HappierClient,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    onResult: (ForwardMany.Result) -> Unit,
    source: ForwardRef? = null,
    origin: ForwardRef? = null,
    pending: ForwardRef? = null,
    appendix: String? = null,
    pendingText: String = "",
    createChat: (suspend (machine: String, path: String) -> String)? = null,
    closeOnSuccess: Boolean = false,
    fromShare: Boolean = false,
    forwarder: (suspend (String, ForwardRef, String?, ForwardOptions) -> ForwardOutcome)? = null,
    preparePendingCopies: (suspend (count: Int) -> Unit)? = null,
    sendPendingOnce: (suspend (String, ForwardRef, String, ForwardOptions) -> ForwardOutcome)? = null,
    header: (@Composable () -> Unit)? = null,
    pendingAttachmentPreview: (@Composable () -> Unit)? = null,
) {
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    val me by client.me.collectAsState()
    val names by client.names.collectAsState()
    val local = LocalForwarder.current
    // Archived sessions are dropped and the rest are sorted by updatedAt, descending. The list is
    // recomputed only when the sessions map changes.
    val chats = remember(sessions) {
        sessions.values.filter { it.archivedAt == null }.sortedByDescending { it.updatedAt }
    }
    // This set of chosen chat ids is the single state behind both the row click and the checkbox,
    // so the two always agree.
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    var comment by remember { mutableStateOf(pendingText) }
    var hideSender by remember { mutableStateOf(false) }
    var hideCaptions by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    // Source wins over origin, and origin over pending. When all three are null the send button
    // stays disabled.
    val ref = source ?: origin ?: pending
    // ForwardMany is keyed on ref alone. Its lambdas keep the parameter values of the composition
    // that built it, such as pending, appendix and the forwarders, until ref changes.
    val many = remember(ref) {
        ForwardMany(
            scope,
            prepare = { ref },
            send = { target, what, text, options ->
                val words = listOfNotNull(text.takeIf { it.isNotBlank() }, appendix).joinToString("\n\n")
                when {
                    // A blank comment is dropped, and the appendix, if any, follows after a blank
                    // line. For example, "hi" with appendix "link" gives "hi\n\nlink", and a blank
                    // comment gives "link". The first matching branch wins: a pending share passes
                    // the string as it is, even when empty, while the forwarders get null for an
                    // empty string.
                    pending != null && sendPendingOnce != null -> sendPendingOnce(target, what, words, options)
                    forwarder != null -> forwarder(target, what, words.ifEmpty { null }, options)
                    local != null -> local(target, what, words.ifEmpty { null }, options)
                    else -> ForwardOutcome(false, "Не отправлено: пересылка отсюда недоступна", false)
                }
            },
            onFinished = { result ->
                note = result.summary().text
                onResult(result)
                if (closeOnSuccess && result.failed.isEmpty()) onDismiss()
            },
        )
    }
    // Maps a chat id to its send state. A chat missing from the map shows neither a spinner nor an
    // outcome.
    val states by many.states.collectAsState()
    // A person's or group's chat goes by its name, as the People list names it.
    val titles = chats.associate { it.id to if (People.isChat(it)) People.chatName(it, me?.id, names) else it.title }

    // Used both by the send button and by the new-chat rows. It runs in the caller's scope rather
    // than a composition-bound one.
    fun start(targets: Map<String, String>) {
        scope.launch {
            // When file copies are needed, a failure to prepare them shows its message, or a
            // fallback, and nothing is sent to any target.
            if (pending != null && preparePendingCopies != null) {
                try {
                    preparePendingCopies(targets.size)
                } catch (e: Exception) {
                    note = e.message ?: "Вложения не готовы"
                    return@launch
                }
            }
            // The comment is trimmed here, and the send lambda then drops it entirely if it is
            // blank.
            many.start(targets, comment.trim(), ForwardOptions(hideSender = hideSender, hideCaptions = hideCaptions))
        }
    }

    AdaptiveSheet(onDismiss = onDismiss, busy = many.running) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
            AppText(
                if (fromShare) "Поделиться" else "Переслать",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            header?.invoke()
            pendingAttachmentPreview?.invoke()
            // The list is capped at 360dp. The comment field, switches and button follow below it.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp).testTag(FORWARD_LIST_TAG)) {
                items(chats, key = { it.id }) { s ->
                    val state = states[s.id]
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            chosen = if (s.id in chosen) chosen - s.id else chosen + s.id
                        }.padding(horizontal = 8.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(s.id in chosen, { chosen = if (it) chosen + s.id else chosen - s.id })
                        Column(Modifier.weight(1f)) {
                            // Titles were built from the same chats list, so every row's id has an
                            // entry.
                            AppText(titles.getValue(s.id), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            when (state) {
                                is ForwardMany.State.Done -> AppText(
                                    state.outcome.text,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (state.outcome.ok) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.error,
                                )
                                else -> Unit
                            }
                        }
                        // The spinner shows only while this chat's state is Sending. Done shows
                        // the outcome text instead, in primary on success and error on failure.
                        if (state == ForwardMany.State.Sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    }
                }
                // New-chat rows appear only for a share with createChat, one per active machine.
                // Their keys carry a prefix so they cannot collide with chat ids in the same list.
                if (fromShare && createChat != null) {
                    items(machines.values.filter { it.active }.toList(), key = { "new-" + it.id }) { m ->
                        AppText(
                            "Новый чат на «${m.host}»",
                            Modifier.fillMaxWidth().clickable(enabled = !many.running) {
                                scope.launch {
                                    // A machine without homeDir uses "~" as the path. A failed
                                    // creation shows its message and sends nothing. Otherwise the
                                    // new chat alone becomes the target, titled by its host,
                                    // regardless of the checkboxes. The row is disabled while a
                                    // send runs.
                                    val id = runCatching { createChat(m.id, m.homeDir ?: "~") }
                                        .getOrElse { e -> note = e.message ?: "Не удалось создать чат"; return@launch }
                                    start(mapOf(id to m.host))
                                }
                            }.padding(horizontal = 20.dp, vertical = 14.dp),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
            AppTextField(
                comment, { comment = it },
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag(FORWARD_COMMENT_TAG),
                placeholder = { AppText("Комментарий") },
            )
            // Shares never offer these switches, so a share always sends with both options off.
            if (!fromShare) {
                SwitchRow("Скрыть отправителя", checked = hideSender, onChange = { hideSender = it })
                SwitchRow("Без подписей", checked = hideCaptions, onChange = { hideCaptions = it })
            }
            note?.let { AppText(it, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall) }
            // A chosen id missing from titles falls back to a generic word. The button is enabled
            // only with a choice, something to send, and no run in progress. With more than one
            // chat the label includes the count, e.g. 3 gives "Отправить в 3" followed by
            // chatsWord(3).
            Button(
                { start(chosen.associateWith { titles[it] ?: "чат" }) },
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag(FORWARD_SEND_TAG),
                enabled = chosen.isNotEmpty() && ref != null && !many.running,
            ) { AppText(if (chosen.size > 1) "Отправить в ${chosen.size} ${chatsWord(chosen.size)}" else "Отправить") }
        }
    }
}

/**
 * These test tags mark the chat list, the comment field and the send button, in that order.
 */
const val FORWARD_LIST_TAG = "forward-list"
const val FORWARD_COMMENT_TAG = "forward-comment"
const val FORWARD_SEND_TAG = "forward-send"
