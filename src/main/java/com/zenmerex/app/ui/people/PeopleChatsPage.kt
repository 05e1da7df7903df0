package com.zenmerex.app.ui.people

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.rememberReorderState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The chat list: my avatar (my profile) and the new-message button over the people chats, pinned
 * ones first and reorderable by their handles; the profile prompt asks for a name on first entry.
 */
@Composable
fun PeopleChatsPage(
    client: HappierClient,
    prefs: AppPrefs?,
    current: String,
    onOpenChat: (String) -> Unit,
    openPage: (PeoplePage) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val meDelegate = client.me.collectAsState()
    val namesDelegate = client.names.collectAsState()
    val settingsDelegate = client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val unreadCounts = client.unreadCounter.counts.collectAsState()
    val mentionChats = client.mentionChats.collectAsState()
    val typing = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val typers = remember { mutableStateOf<Map<String, Map<String, Long>>>(emptyMap()) }
    val onlineIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val today = remember { mutableStateOf(startOfToday()) }
    val seenByRows = remember { mutableStateMapOf<String, List<String>>() }
    val error = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf<SessionInfo?>(null) }
    val busy = remember { mutableStateOf(false) }
    val round = remember { mutableIntStateOf(0) }
    val pinReset = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) { delay(60_000); today.value = startOfToday() }
    }
    val settings = settingsDelegate.value
    val items = remember(sessions, settings, meDelegate.value) { People.listedChats(sessions.values, settings, meDelegate.value?.id) }
    val pinnedIds = remember(settings) { People.pins.keys(settings) }
    val orderedPins = items.map { it.id }.filter { it in pinnedIds }
    val reorder = rememberReorderState<String>(false, 0f) { order ->
        chatsPageSaveOrder(scope, client, error, pinReset, order.filter { it in pinnedIds })
    }
    val notifyPolicy = NotifyPolicy.of(settings)
    // Who has read a chat up to its newest row (the relay's read cursors): its row says «Прочитано».
    LaunchedEffect(items) { items.forEach { s -> seenByRows[s.id] = s.peerReadCursors.orEmpty().filterValues { (it ?: 0L) >= s.seq }.keys.toList() } }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clip(CircleShape).clickable(onClickLabel = "Мой профиль") { openPage(PeoplePage.Profile) }) { MyAvatar(34.dp) }
            AppText("Люди", Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            IconButton(onClick = { openPage(PeoplePage.NewMessage) }) { Icon(Icons.Outlined.Edit, "Новое сообщение") }
        }
        ProfilePromptOnEntry(client, prefs)
        // The search finds messages across the chats; they list under the chat rows.
        var query by remember { mutableStateOf("") }
        SearchPill(query, { query = it }, "Поиск по сообщениям", Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        val found = rememberMessageSearch(client, query)
        error.value?.let { PeopleHint(it) }
        if (items.isEmpty()) PeopleHint("Чатов пока нет. Напишите другу: ✎ вверху справа.")
        val content = ChatListItemContent(
            items, pinnedIds, orderedPins, reorder, { onOpenChat(it.id) }, meDelegate, namesDelegate, scope, client,
            notifyPolicy, System.currentTimeMillis(), prefs ?: return@Column, current, typing, unreadCounts, typers,
            onlineIds, mentionChats, today, seenByRows, error, deleting, settingsDelegate, busy, round, pinReset,
        )
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(items.size, key = { items[it].id }) { i -> content(this, i) }
            messageResults(client, found, query, sessions, meDelegate.value?.id, namesDelegate.value, today.value) { onOpenChat(it.chat) }
        }
    }
    deleting.value?.let { info ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    scope.launch { deletePeopleChat(client, info) { error.value = it } }
                }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Отмена") } },
            title = { Text("Удалить чат?") },
            text = { Text("Чат пропадёт из списка на ваших устройствах.") },
        )
    }
}

/** Saves the new order of the pinned chats; a failure is shown and the rows go back. */
internal fun chatsPageSaveOrder(
    scope: CoroutineScope,
    client: HappierClient,
    error: MutableState<String?>,
    pinReset: MutableIntState,
    order: List<String>,
) {
    scope.launch {
        runCatching { client.updateAccountSettings { People.pins.withOrder(it, order) } }
            .onFailure { error.value = ErrorText.of(it, "Порядок не сохранился"); pinReset.intValue++ }
    }
}

internal fun peopleHomeContentMe(me: State<People.Profile?>): People.Profile? = me.value

internal fun peopleHomeContentNames(names: State<Map<String, String>>): Map<String, String> = names.value

/** Runs [call] under the busy key [tag]; a failure goes to [error]; [round] counts finished calls. */
internal fun peopleHomeContentAct(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    round: MutableIntState,
    tag: String,
    call: suspend () -> Unit,
) {
    if (busy.value != null) return
    busy.value = tag; error.value = null
    scope.launch {
        runCatching { call() }.onFailure { error.value = ErrorText.of(it, "Не получилось") }
        busy.value = null
        round.intValue++
    }
}

/** Opens the chat with [person], making it first when there is none. */
internal fun peopleHomeContentOpenWith(
    onOpenChat: (String) -> Unit,
    client: HappierClient,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    round: MutableIntState,
    person: People.Person,
) = peopleHomeContentAct(scope, busy, error, round, "chat-" + person.id) { onOpenChat(client.peopleChat(person)) }

internal fun pinHandleAction(onOpenChat: (SessionInfo) -> Unit, info: SessionInfo): () -> Unit = { onOpenChat(info) }

internal fun pinHandleSemantics(
    s: SessionInfo, pinIndex: Int, orderedPins: List<String>, me: State<People.Profile?>, names: State<Map<String, String>>,
    scope: CoroutineScope, client: HappierClient, error: MutableState<String?>, pinReset: MutableIntState,
): SemanticsPropertyReceiver.() -> Unit {
    val semantics = PinHandleSemantics(s, pinIndex, orderedPins, me, names, scope, client, error, pinReset)
    return { semantics(this) }
}

internal fun muteAction(scope: CoroutineScope, client: HappierClient, info: SessionInfo, muted: Boolean, error: MutableState<String?>): () -> Unit =
    { scope.launch { setChatMuted(client, info, muted) { error.value = it } } }

internal fun deleteAction(info: SessionInfo, deleting: MutableState<SessionInfo?>): () -> Unit = { deleting.value = info }

internal fun saveAction(
    info: SessionInfo, client: HappierClient, pinned: Boolean, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String?>, round: MutableIntState,
): () -> Unit = {
    busy.value = true
    scope.launch {
        runCatching { PinToggleAction(client, info, pinned)() }.onFailure { error.value = ErrorText.of(it, "Не получилось") }
        busy.value = false
        round.intValue++
    }
}

internal fun openChatAction(onOpenChat: (SessionInfo) -> Unit, info: SessionInfo): () -> Unit = { onOpenChat(info) }

internal fun typingNamesProvider(info: SessionInfo, names: State<Map<String, String>>): (String) -> String? =
    { id -> People.nameOf(People.members(info.metadata).find { it.id == id }, names.value) }

internal fun seenByRowsProvider(rows: SnapshotStateMap<String, List<String>>): (String) -> List<String> = { rows[it].orEmpty() }
