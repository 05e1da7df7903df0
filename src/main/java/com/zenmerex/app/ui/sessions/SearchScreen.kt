/*
 * Builds a search screen with a query field, a filter menu, tab switching and the results pane for
 * the chosen tab. The query, tab, agent filter and the "deep" and "archive" flags are held in
 * SearchScreen and passed down, so switching tabs keeps them. MessagesPane waits for typing to
 * pause, asks client.searchMessages for hits, then drops team doubles, applies the agent filter
 * and groups hits by chat. ChatsPane filters the already loaded client.sessions locally and only
 * requests more archive pages when the archive flag is switched on. Both panes collect the same
 * client.sessions flow, so their lists recompose when sessions change.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.SegmentedControl
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Экран поиска: строка поиска с меню фильтров, вкладки (сообщения, чаты,
 * сессии на машине) и результаты выбранной вкладки.
 */
@Composable
fun SearchScreen(
    client: HappierClient,
    /** Назад: кнопка в строке поиска и системный back. */
    onBack: () -> Unit,
    /** Открыть чат по id; второй аргумент — номер сообщения или null. */
    onOpen: (sessionId: String, highlightSeq: Long?) -> Unit,
    /** Колбэк для строк вкладки «Чаты». */
    onNewChatIn: ((String, String) -> Unit)? = null,
    /** Стартовая вкладка. */
    initialTab: SearchTab = SearchTab.Messages,
) {
    // System back and the arrow button at the start of the search row both call the same onBack.
    BackHandler(onBack = onBack)

    // rememberSaveable keeps the query, tab and filters across configuration changes; agentFilter
    // stores the agent id string, not the AgentKind.
    var query by rememberSaveable { mutableStateOf("") }
    var tab by rememberSaveable { mutableStateOf(initialTab) }
    var agentFilter by rememberSaveable { mutableStateOf<String?>(null) } // agent.id или null
    // deep and archived are kept on every tab but only take effect on their own tab.
    var deep by rememberSaveable { mutableStateOf(false) } // «Глубже» для сообщений
    var archived by rememberSaveable { mutableStateOf(false) } // «Архив» для чатов
    // Plain remember, so an open menu is closed again after the activity is recreated.
    var menuOpen by remember { mutableStateOf(false) }
    // Only filters that apply to the current tab count: on Chats with deep = true and no agent,
    // filterActive is false, so the icon is not tinted.
    val filterActive =
        agentFilter != null || (tab == SearchTab.Messages && deep) ||
            (tab == SearchTab.Chats && archived)
    val searchFocus = remember { FocusRequester() }
    // Runs once when the screen enters composition; runCatching keeps an exception from
    // requestFocus from crashing the screen.
    LaunchedEffect(Unit) { runCatching { searchFocus.requestFocus() } }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // imePadding keeps the tabs and results above the on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, icon = { searchBackIcon() })
                AppTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f).focusRequester(searchFocus),
                    placeholder = { AppText(tab.placeholder) },
                    leading = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    trailing = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The clear button only appears for a non-empty query; clearing it
                            // makes MessagesPane show its hint again.
                            if (query.isNotEmpty()) {
                                IconButton(onClick = { query = "" }, icon = { searchClearIcon() })
                            }
                            // Фильтры (агент, «глубже»/архив) — в меню рядом с полем.
                            if (tab != SearchTab.Machine) {
                                // The Box anchors the dropdown to the filter button.
                                Box {
                                    IconButton(
                                        onClick = { menuOpen = true },
                                        icon = {
                                            Icon(
                                                imageVector = Icons.Outlined.FilterList,
                                                contentDescription = "Фильтры",
                                                tint = if (filterActive) MaterialTheme.colorScheme.primary
                                                else MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        },
                                    )
                                    // Every item in the menu closes it after changing its filter.
                                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                        // Галочка у выбранного пункта
                                        fun check(on: Boolean): (@Composable () -> Unit)? =
                                            if (on) { { Icon(Icons.Outlined.Check, contentDescription = null) } } else null

                                        // "All agents" resets agentFilter to null, which every
                                        // pane treats as no agent filter.
                                        DropdownMenuItem(
                                            text = { AppText(searchAllAgentsLabel()) },
                                            onClick = { agentFilter = null; menuOpen = false },
                                            trailingIcon = check(agentFilter == null),
                                        )
                                        // Claude and Codex are always listed; any other kind
                                        // appears only if a loaded session uses it.
                                        for (kind in AgentKind.entries) {
                                            // client.sessions.value is read directly, so the list
                                            // reflects the sessions at the time the menu
                                            // recomposes.
                                            val has = kind == AgentKind.Claude || kind == AgentKind.Codex ||
                                                client.sessions.value.values.any { it.agent == kind }
                                            if (has) DropdownMenuItem(
                                                text = { AppText(kind.title) },
                                                onClick = { agentFilter = kind.id; menuOpen = false },
                                                trailingIcon = check(agentFilter == kind.id),
                                            )
                                        }
                                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                                        // The menu is hidden on Machine, so the else branch only
                                        // ever serves the Chats tab.
                                        if (tab == SearchTab.Messages) {
                                            DropdownMenuItem(
                                                text = { AppText(deepLabel()) },
                                                onClick = { deep = !deep; menuOpen = false },
                                                trailingIcon = check(deep),
                                            )
                                        } else {
                                            DropdownMenuItem(
                                                text = { AppText(archivedLabel()) },
                                                onClick = { archived = !archived; menuOpen = false },
                                                trailingIcon = check(archived),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    },
                    singleLine = true,
                )
            }

            // Switching tabs changes only tab; the query and filters stay as they are.
            SegmentedControl(
                items = SearchTab.entries.map { it to it.title },
                selected = tab,
                onSelect = { tab = it },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )

            // The Machine pane receives only the query, so the agent, deep and archive filters do
            // not affect it.
            when (tab) {
                SearchTab.Messages -> MessagesPane(
                    client = client, query = query, agent = agentFilter,
                    deep = deep, onDeep = { deep = it },
                    onOpen = onOpen,
                )
                // Chat results open without a highlighted message, so highlightSeq is null.
                SearchTab.Chats -> ChatsPane(
                    client, query, agentFilter, archived, { id -> onOpen(id, null) },
                    onNewChatIn,
                )
                SearchTab.Machine -> NativeSessionsPane(client, query) { id -> onOpen(id, null) }
            }
        }
    }
}

@Composable
private fun MessagesPane(
    client: HappierClient,
    query: String,
    agent: String?,
    deep: Boolean,
    onDeep: (Boolean) -> Unit,
    onOpen: (sessionId: String, highlightSeq: Long?) -> Unit,
) {
    // Collecting sessions as state recomposes the pane when sessions change, so titles and filters
    // stay current without a new search.
    val sessions by client.sessions.collectAsState()
    // hits, searching and failed use plain remember, so they reset when the pane leaves
    // composition on a tab switch, and the effect below searches again.
    var hits by remember { mutableStateOf<List<HappierClient.SearchHit>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Splits on runs of whitespace and drops blanks: "Foo  bar" gives ["foo", "bar"], and "  "
    // gives an empty list.
    val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }

    // Debounce + отмена: изменение query/deep перезапускает блок, прежний запрос отменяется.
    LaunchedEffect(query, deep) {
        // An empty or blank query clears the hits at once and makes no request.
        if (terms.isEmpty()) {
            hits = emptyList(); return@LaunchedEffect
        }
        // A change to query or deep within 300 ms cancels this block here, so only the last change
        // reaches the server.
        delay(300)
        searching = true
        // A failed request clears the results and shows an error message.
        try {
            // The raw query is sent; terms is only used locally for the empty check and for
            // highlighting.
            hits = client.searchMessages(query, deep)
            failed = false
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restarted search ends quietly instead of being marked
            // as failed.
            throw e
        } catch (e: Exception) {
            hits = emptyList()
            failed = true
        } finally {
            // The finally block also runs on cancellation, so the bar stays hidden through the
            // next 300 ms wait.
            searching = false
        }
    }

    // Двойники команды в результатах не показываем
    val visible = hits.filter { hit -> sessions[hit.sessionId]?.let { !Assistants.isTeamDouble(it) } ?: true }
    // Hits from chats that are not loaded survive the team-double check but are dropped whenever
    // an agent is selected.
    val filtered = visible.filter { agent == null || sessions[it.sessionId]?.agent?.id == agent }
    // Группируем по сессии, группы — от свежей к давней
    val groups = remember(filtered) {
        // Example: hits in chat A at 10 and 40 and in chat B at 30 put A first (40 > 30); inside
        // each group the order from the server is kept.
        filtered.groupBy { it.sessionId }.entries
            .sortedByDescending { g -> g.value.maxOf { it.at } }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The bar sits above the results, so any earlier results stay visible during a new search.
        if (searching) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        // Branch order matters: the hint comes before the error, and "nothing found" only shows
        // when idle, so a running search with no results falls through to an empty list.
        when {
            terms.isEmpty() -> Hint("Ищет по тексту сообщений во всех чатах. Сначала — по загруженной на телефон истории; «Глубже» просматривает старые сообщения всех чатов на сервере.")
            !searching && failed -> Hint("Не удалось выполнить поиск.")
            !searching && filtered.isEmpty() -> Column {
                // Without deep, the message says the search only covered the loaded history and
                // offers the deep search.
                Hint("Ничего не найдено" + if (!deep) " в загруженной истории." else ".")
                if (!deep) TextButton(onClick = { onDeep(true) }, modifier = Modifier.padding(horizontal = 8.dp)) {
                    AppText(deepButtonLabel())
                }
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                groups.forEach { (sessionId, chatHits) ->
                    val info = sessions[sessionId]
                    // Only the first five hits of a chat are rendered, while the header count
                    // shows the total for that chat.
                    val shown = chatHits.take(5)
                    // The "g-" and "m-" prefixes keep header keys apart from hit keys in the same
                    // LazyColumn.
                    item(key = "g-$sessionId") {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AgentAvatar(info?.agent, 22.dp)
                            Spacer(Modifier.width(8.dp))
                            AppText(
                                info?.title ?: "Чат",
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // The count is shown only when the chat has more than one hit.
                            if (chatHits.size > 1) AppText(
                                "${chatHits.size}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                    // The key combines session, seq and the snippet hash, so two hits with the
                    // same seq but different snippets get separate keys.
                    itemsIndexed(shown, key = { _, it -> "m-$sessionId-${it.seq}-${it.snippet.hashCode()}" }) { _, hit ->
                        OpenHit(hit = hit, sessionId = sessionId, info = info, terms = terms, onOpen = onOpen)
                    }
                }
                // The "deeper" button is offered only when idle and not already deep.
                if (!deep && !searching) item(key = "deeper") {
                    TextButton(
                        onClick = { onDeep(true) },
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                    ) { AppText(deeperLabel()) }
                }
                // A second bar at the end of the list shows that more results may still arrive.
                if (searching) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(8.dp)) }
            }
        }
    }
}

@Composable
private fun ChatsPane(
    client: HappierClient,
    query: String,
    agentFilter: String?,
    archived: Boolean,
    onOpen: (String) -> Unit,
    onNewChatIn: ((String, String) -> Unit)?,
) {
    // Pins are looked up by session id for each row.
    val sessions by client.sessions.collectAsState()
    val pins by client.pins.collectAsState()
    // This scope is passed to ChatRow for the work it launches from row actions, and lives as long
    // as this pane.
    val scope = rememberCoroutineScope()
    // Errors from row actions show above the list and disappear when tapped.
    var error by remember { mutableStateOf<String?>(null) }
    // Archived chats are not in the first load: their pages come when the archive is shown.
    val archive = client.archivedChats.state.collectAsState()
    // Runs each time the archive flag turns on; with the flag off nothing is requested.
    LaunchedEffect(archived) { if (archived) loadMoreArchivedIfIdle(client, archive) }
    val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }

    // Поиск по загруженным чатам, без сети.
    val list = remember(sessions, query, archived, agentFilter) {
        // Keeps only sessions matching the archive flag, drops people chats and team doubles, then
        // applies the agent filter.
        sessions.values
            .filter { it.inArchive == archived && !People.isChat(it) && !Assistants.isTeamDouble(it) }
            .filter { agentFilter == null || it.agent?.id == agentFilter }
            .filter { s ->
                val hay = "${s.title} ${s.path ?: ""}".lowercase()
                // Plain substring tests, so "api" also matches "rapid"; an empty query lists every
                // chat that passes the filters above.
                terms.all { it in hay }
            }
            .sortedWith(compareByDescending<SessionInfo> { it.lastActivityAt }.thenBy { it.id })
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The heading makes clear the list shows archived chats only.
        if (archived) AppText(
            "Архив",
            modifier = Modifier.padding(start = 22.dp, top = 6.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        error?.let {
            AppText(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).clickable { error = null },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // An empty list means no loaded chat matched; archived chats that are not loaded yet do
        // not count.
        if (list.isEmpty()) {
            Hint(if (archived) "В архиве ничего не найдено" else "Чатов не найдено")
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(top = 4.dp)) {
                // Keys are session ids, so rows keep their state when the list order changes.
                items(list, key = { it.id }) { s ->
                    ChatRow(s, pins[s.id], onOpen, client, scope, onError = { error = it }, onNewChatIn = onNewChatIn)
                }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    // Shared style for the hint and empty-state text in both panes.
    AppText(
        text,
        modifier = Modifier.padding(20.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
