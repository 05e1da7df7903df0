/*
 * Builds one lazy list from the inbox model: decisions, failed chats, the feed and the feed's
 * channel switch. Answers to permission requests and held messages go through InboxScreenRun with
 * shared busy and error states, so while one answer runs, every decision button is off. Failure
 * rows and feed rows act right away, without that guard, and any stored error shows under the
 * title.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.inbox.InboxChannel
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.launch

/**
 * Входящие: запросы разрешений и задержанные сообщения, которые ждут решения, неудачные чаты
 * (скрыть до следующей неудачи), лента событий (прочитать) и переключатель канала ленты.
 */
@Composable
fun InboxScreen(
    client: HappierClient,
    failures: InboxFailures,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    feed: InboxFeed = client.inbox,
) {
    val model = rememberInboxModel(client, feed, failures)
    // The state object itself is kept, not its value, because it is passed whole to the read-all
    // sync.
    val sessions = client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the key of the answer in flight, or null when none runs.
    val busy = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The switch reflects the stored setting, so a failed update leaves it showing the old value.
    val shown = InboxChannel.shown(settings)

    LazyColumn(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        item(key = "title") {
            AppText("Входящие", Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
        }
        error.value?.let { e ->
            item(key = "error") { AppText(e, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        }
        // The prefixes "d-", "f-" and "i-" keep keys from different sections apart even when their
        // ids match.
        if (model.decisions.isNotEmpty()) item(key = "h-decisions") { SectionHeader("Ждут решения", count = model.decisions.size) }
        items(model.decisions, key = { "d-${it.id}" }) { s ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                // A blank title falls back to "Чат", and tapping the title opens that chat.
                AppText(s.title.ifBlank { "Чат" }, Modifier.clickable { onOpen(s.id) }, style = MaterialTheme.typography.titleSmall)
                // Each permission request gets its own row, and both of its buttons are enabled
                // only while no answer is running.
                for (r in s.permissionRequests) Answer(
                    "Просит: ${r.tool}", busy.value == null,
                    "Разрешить" to { InboxScreenRun(scope, busy, error, r.id, ApprovePermissionAction(client, s, r, feed)) },
                    "Отклонить" to { InboxScreenRun(scope, busy, error, r.id, DenyPermissionAction(client, s, r, feed)) },
                )
                // A held message shows its sender and the first line of its text, or the cause
                // text when it has none.
                for (h in InboxModel.heldMessages(s)) Answer(
                    "${PeerHolds.senderName(h, sessions.value)}: ${h.text?.let(PeerHolds::firstLine) ?: PeerHolds.causeText(h.cause)}",
                    busy.value == null,
                    "Пропустить" to { InboxScreenRun(scope, busy, error, h.key, AnswerHeldAction(client, s, h, true, feed)) },
                    "Не пускать" to { InboxScreenRun(scope, busy, error, h.key, AnswerHeldAction(client, s, h, false, feed)) },
                )
            }
        }
        if (model.failures.isNotEmpty()) item(key = "h-failures") { SectionHeader("Не получилось", count = model.failures.size) }
        // These buttons are always enabled because hiding or opening does not go through busy.
        items(model.failures, key = { "f-${it.session.id}" }) { f ->
            Answer(
                listOfNotNull(f.session.title.ifBlank { "Чат" }, f.text).joinToString(": "), true,
                "Открыть" to { onOpen(f.session.id) },
                "Скрыть" to { failures.hide(f) },
            )
        }
        item(key = "channel") {
            SwitchRow("Лента событий", "Готовые ответы, расписания и новости чатов", shown, Icons.Outlined.Inbox) { on ->
                scope.launch {
                    // A successful change clears any old error, and a failed one shows its message
                    // at the top.
                    runCatching { client.updateAccountSettings { InboxChannel.into(it, on) } }
                        .onSuccess { error.value = null }
                        .onFailure { error.value = ErrorText.of(it, "Не удалось изменить настройку") }
                }
            }
        }
        // An item counts as unread while readAt is null, and the button label shows how many there
        // are.
        val unread = model.feed.filter { it.readAt == null }
        if (unread.isNotEmpty()) item(key = "read-all") {
            TextButton({ scope.launch { FreshItemsReadSync(unread, feed, client, sessions)() } }, Modifier.padding(horizontal = 8.dp)) {
                AppText("Прочитать всё · ${unread.size}")
            }
        }
        items(model.feed, key = { "i-${it.id}" }) { item ->
            Column(
                Modifier.fillMaxWidth().clickable {
                    // The item is marked read before the chat opens; an item with no session id is
                    // only marked read.
                    feed.markRead(item.id)
                    if (item.sessionId.isNotEmpty()) onOpen(item.sessionId)
                }.padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // Read items are dimmed to the variant colour.
                AppText(
                    item.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = if (item.readAt == null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Empty parts are dropped before joining, so no stray " · " appears.
                AppText(
                    listOf(item.text, relativeTime(item.at)).filter { it.isNotEmpty() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2,
                )
            }
        }
        // Shown only when all three sections are empty; the title and the channel switch stay
        // above it.
        if (model.decisions.isEmpty() && model.failures.isEmpty() && model.feed.isEmpty()) item(key = "empty") {
            AppText("Входящих нет", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Строка с текстом и двумя кнопками ответа. */
@Composable
private fun Answer(text: String, enabled: Boolean, first: Pair<String, () -> Unit>, second: Pair<String, () -> Unit>) {
    // The text takes the spare width, so the two buttons keep their size, and both share one
    // enabled flag.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AppText(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
        TextButton(first.second, enabled = enabled) { AppText(first.first) }
        TextButton(second.second, enabled = enabled) { AppText(second.first) }
    }
}
