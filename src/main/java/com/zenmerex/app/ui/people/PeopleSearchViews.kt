package com.zenmerex.app.ui.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleSearch
import com.zenmerex.app.core.search.SearchWords
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.highlightMarks
import com.zenmerex.app.ui.chat.highlightStyle
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.delay

/**
 * Searches the text of messages for [query] (two characters or more) and keeps
 * the results in a [MessageSearch] that lives as long as [client] does.
 */
@Composable
fun rememberMessageSearch(client: HappierClient, query: String): MessageSearch {
    val search = remember(client) { MessageSearch() }
    val engine = client.peopleSearch
    val typed = query.trim()
    val searching = typed.length >= 2

    val around = query.trim()
    // Keyed on whether anything is typed, not on the text, so prepare runs once when the field
    // stops being empty, already at one character, before any search starts.
    LaunchedEffect(around.isNotEmpty()) { if (around.isNotEmpty()) engine.prepare() }

    // A different search forgets how far the last one had been turned over.
    LaunchedEffect(typed) { search.limit = 30 }

    // Searches again every time the index version changes.
    LaunchedEffect(typed, search.limit) {
        // Below two characters the results are emptied but still tagged with the query, so the
        // list and footer agree on which query they describe.
        if (!searching) {
            search.hits = emptyList()
            search.more = false
            search.of = typed
            return@LaunchedEffect
        }
        // The pause applies only when the query differs from the one the current results belong
        // to, so raising the limit to load more searches at once. A keystroke during the pause
        // restarts this effect and drops the pending search.
        if (search.of != typed) delay(150L) // wait while the query is still being typed

        // Each new index version runs the search again. This collection ends only when the query
        // or the limit changes and the effect restarts.
        engine.version.collect {
            // A failed search keeps the previous hits and marks on screen instead of clearing
            // them.
            runCatching { engine.search(typed, search.limit) }
                .onSuccess { hit ->
                    search.hits = hit.hits
                    search.more = hit.more
                    search.of = typed
                }
            // Keeps at least 250 ms between two searches while the index is growing quickly.
            delay(250L)
        }
    }

    // Loads older messages into the index while a search is running.
    LaunchedEffect(client, searching, search.round) {
        // Runs again whenever the round changes, and only while a search is active.
        if (searching) engine.deepen()
    }

    return search
}

/**
 * The found messages, listed under the chat rows, followed by a footer with
 * progress, errors or a note that nothing was found.
 */
fun LazyListScope.messageResults(
    client: HappierClient,
    found: MessageSearch,
    query: String,
    chats: Map<String, SessionInfo>,
    myId: String?,
    names: Map<String, String>,
    today: Long,
    onOpen: (PeopleSearch.Hit) -> Unit
) {
    val typed = query.trim()
    if (typed.length < 2) return

    // Hits in chats that are not in the list are left out, they cannot be opened.
    val hits =
        if (found.of == typed) found.hits.filter { it.chat in chats } else emptyList()

    if (hits.isNotEmpty()) item(key = "messages-header") {
        // Section header.
    }

    // The chat is part of the key, so equal message ids in different chats do not clash.
    items(
        hits.size,
        key = { "message-${hits[it].chat}-${hits[it].id}" },
    ) { n ->
        val hit = hits[n]
        // Cannot fail, because hits were filtered to chats present in the map.
        val info = chats.getValue(hit.chat)
        MessageHitRow(client, hit, info, myId, names, today) { onOpen(hit) }
    }

    item(key = "messages-foot") {
        // Nothing-found shows only when the results belong to the current query, so stale results
        // during the typing pause never report an empty search.
        MessagesFoot(client, found, hits.isEmpty() && found.of == typed)
    }
}

/**
 * The footer under the found messages: what is being loaded, a retry after a
 * failure, or a note that nothing was found.
 */
@Composable
private fun MessagesFoot(client: HappierClient, found: MessageSearch, empty: Boolean) {
    val people = client.peopleSearch
    val progress by people.progress.collectAsState()

    // Asks for the next page whenever the footer is shown with more to load.
    if (found.more) {
        // Keyed on the hit count, so the next page is asked for only after the previous one has
        // grown the list.
        LaunchedEffect(found.hits.size) { found.loadMore() }
    }

    val working = when {
        // More results are being loaded.
        found.more -> "Загружаю ещё…"
        // Older messages are still being fetched.
        progress.running -> "Ищу в старых сообщениях…"
        else -> null
    }

    val failure = progress.failed
    val stuck = if (failure != null)
        "Не все старые сообщения загрузились" else null

    // No paused text is passed, so this footer never shows the continue button.
    FoundMessagesFoot(working, stuck, { found.retry() }, empty)
}

/**
 * The footer line of a message search. [working] wins over [failed], which
 * wins over [paused]; with none of them [empty] tells that nothing was found.
 */
@Composable
fun FoundMessagesFoot(
    working: String?,
    failed: String?,
    onRetry: () -> Unit,
    empty: Boolean,
    paused: String? = null,
    onGoOn: () -> Unit = {},
) {
    // A note with a button at its end.
    @Composable
    fun withButton(text: String, button: String, onClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text takes the free width so the button stays at the row's end.
            AppText(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick) { AppText(button) }
        }
    }

    if (working != null) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            AppText(working, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else if (failed != null) {
        withButton(failed, "Повторить", onRetry)
    } else if (paused != null) {
        withButton(paused, "Искать дальше", onGoOn)
    } else if (empty) {
        PeopleHint("В сообщениях такого нет.", Modifier.padding(horizontal = 4.dp))
    }
}

/**
 * One found message. The author is named only in groups and for own messages;
 * saved messages and one-to-one chats show none.
 */
@Composable
private fun MessageHitRow(
    client: HappierClient,
    hit: PeopleSearch.Hit,
    info: SessionInfo,
    myId: String?,
    names: Map<String, String>,
    today: Long,
    onOpen: () -> Unit,
) {
    val saved by client.accountSettings.collectAsState()
    val peer = remember(info.metadata, myId) { People.peerOf(info, myId) }
    val title = People.chatName(info, myId, names)

    val group = remember(info.metadata) { People.isGroup(info) }
    val who = when {
        // Saved messages are checked first, so even own messages there show no author.
        People.isSaved(info, saved) -> null
        hit.mine -> "Вы"
        // The name comes from the chat members, then the names map, then the sender name the hit
        // carries; blank names are skipped and the author may end up null.
        group -> People.nameOf(People.members(info.metadata).find { it.id == hit.fromId }, names)
            ?: hit.fromId?.let(names::get)?.takeIf(String::isNotBlank)
            ?: hit.fromName?.takeIf(String::isNotBlank)
        else -> null
    }

    // Without a peer the chat id is used for the avatar.
    FoundMessageRow(
        photo = {
            ChatAvatar(client, info, title, toneId = peer?.id ?: info.id, size = 54.dp)
        },
        title = title,
        at = hit.at,
        today = today,
        author = who,
        snippet = hit.snippet,
        onClick = onOpen,
    )
}

/**
 * A row for one found message: photo, title and time, and below them the
 * snippet with its marks highlighted and the author in front of it.
 */
@Composable
fun FoundMessageRow(
    photo: @Composable () -> Unit,
    title: String,
    at: Long,
    today: Long,
    author: String?,
    snippet: SearchWords.Snippet,
    onClick: () -> Unit,
) {
    val ink = MaterialTheme.colorScheme.onSurface
    val faded = MaterialTheme.colorScheme.onSurfaceVariant
    val hit = highlightStyle()

    // The author goes first, in the main text colour.
    val words = remember(snippet, author, hit, ink) {
        buildAnnotatedString {
            if (author != null) {
                withStyle(SpanStyle(color = ink)) { append("$author: ") }
            }
            // Marks index into the snippet text alone, so they stay valid whatever author prefix
            // comes before it.
            append(highlightMarks(snippet.text, snippet.marks, hit))
        }
    }

    ChatRowFrame(
        Modifier.clickable(
            onClickLabel = "Открыть сообщение",
            onClick = onClick,
        ),
        photo = photo,
        titleRow = {
            AppText(title, modifier = Modifier.weight(1f), color = ink, style = nameStyle,
                fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            AppText(listTime(at, today), modifier = Modifier.padding(start = 6.dp), color = faded, style = timeStyle,
                maxLines = 1)
        },
        preview = {
            AppText(words, color = faded, style = previewStyle,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        },
    )
}
