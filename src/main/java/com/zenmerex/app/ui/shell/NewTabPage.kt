/*
 * Builds the new-tab screen as one lazy list that is centered and capped in width. It is fed by
 * flows from HappierClient and AppPrefs, which are collected as Compose state. Each derived list
 * (assistants, work sessions, folders, chats, people) is rebuilt inside a remember block keyed on
 * the inputs it reads, so typing in the search field reruns only the derivations that depend on
 * the query. Section rows are drawn by helper composables, and PageRow is the shared clickable row
 * layout. Creating an assistant happens in a sheet outside the list; on success the sheet closes
 * and the new chat opens through onOpenChat.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.CreateAssistantSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.PageList

const val PICK_CHAT = "pick"

/**
 * “Новая вкладка” default page: search, the list of assistants, people,
 * project folders and recent work chats, plus the Create-assistant sheet.
 */
@Composable
fun NewTabPage(
    client: HappierClient,
    prefs: AppPrefs,
    /** Opens/activates the chat in a tab. */
    onOpenChat: (String) -> Unit,
    /** Starts a new chat in the given folder on the given machine. */
    onNewChatIn: (machineId: String, directory: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val sessions by client.sessions.collectAsState()
    // Kept as a State object rather than delegated, because the row composables receive the State
    // itself and read machines.value on their own.
    val machines = client.machines.collectAsState()
    val accountSettings by client.accountSettings.collectAsState()
    // Only used as a remember key: prefs.pinnedProjects is read directly, so a change in this
    // version is what makes the folder list recompute when pins change.
    val pinnedVersion by prefs.version.collectAsState()
    // Held with plain remember, so the query and the sheet flag survive recomposition but reset if
    // the composable leaves the composition.
    var query by remember { mutableStateOf("") }
    var showCreate by remember { mutableStateOf(false) }

    // Recomputed only when the sessions map or the account settings change; the search query does
    // not filter assistants.
    val assistants = remember(sessions, accountSettings) {
        Assistants.list(sessions.values, accountSettings)
    }
    // Non-archived work sessions feed both the folders and the chats.
    val workSessions = remember(sessions) {
        sessions.values.filter { !it.inArchive && isWork(it) }
    }
    // The host lookup yields null for a machine id missing from machines.value, and machines.value
    // is a key so host changes rebuild the folders. Folders ignore the query.
    val folders = remember(workSessions, pinnedVersion, machines.value) {
        NewTabModel.folders(workSessions, prefs.pinnedProjects) { machines.value[it]?.host }
    }
    // Keyed on query, so each keystroke recomputes the chats but not the folders.
    val threads = remember(workSessions, query) {
        NewTabModel.chats(workSessions, query)
    }
    // People (not bots), named via client.me + names, newest first and
    // filtered by the search. No people → "Люди" is simply hidden.
    val me = client.me.collectAsState()
    val names by client.names.collectAsState()
    // The query is trimmed and lowercased before matching, so "  Ann " matches a chat named
    // "Anna". Sorting happens before take, so the newest chats are kept: 8 with no query, up to 40
    // while searching. me.value may be null before the user is known, and its id is then passed as
    // null.
    val people = remember(sessions, accountSettings, me.value, names, query) {
        val q = query.trim().lowercase()
        People.visibleChats(sessions.values, accountSettings)
            .sortedByDescending { it.lastActivityAt }
            .map { it to People.chatName(it, me.value?.id, names) }
            .filter { (_, name) -> q.isEmpty() || name.lowercase().contains(q) }
            .take(if (q.isEmpty()) 8 else 40)
    }

    // The background fills the whole page while the list inside is capped at 720dp and pinned to
    // the top center.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        PageList(
            Modifier.widthIn(max = 720.dp).fillMaxSize(),
            top = 24.dp,
            bottom = 24.dp,
        ) {
            // Item keys must be unique across the lazy list; the "a-", "p-", "f-" and "c-"
            // prefixes keep one session id from clashing when it shows up in two sections.
            item(key = "title") {
                AppText(
                    "Новая вкладка",
                    Modifier.padding(start = 4.dp, bottom = 12.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // One search filters the people and chats below.
            item(key = "search") {
                AppTextField(
                    query,
                    { query = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    singleLine = true,
                    placeholder = { AppText("Поиск", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                )
            }
            item(key = "h-assistants") {
                AppText(
                    "Ассистенты",
                    Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
            // An empty list shows a call to action whose button only sets showCreate; the sheet
            // itself is composed below the list.
            if (assistants.isEmpty()) {
                item(key = "no-assistants") {
                    EmptyState(
                        icon = Icons.Outlined.AutoAwesome,
                        title = "Ассистентов пока нет",
                        message = "Постоянный помощник с памятью: один бесконечный чат.",
                        primaryAction = "Создать ассистента",
                        onPrimary = { showCreate = true },
                    )
                }
            } else {
                itemsIndexed(assistants, key = { _, a -> "a-" + a.session.id }) { _, a ->
                    NewTabAssistantRow(onOpenChat, a, machines)
                }
            }

            // Both the header and the rows depend on people, so a search with no matching person
            // removes the whole section instead of showing an empty message.
            if (people.isNotEmpty()) {
                item(key = "h-people") {
                    AppText(
                        "Люди",
                        Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                    )
                }
                // Each entry is a (chat, name) pair from the people derivation, destructured so
                // the row gets the precomputed display name.
                itemsIndexed(people, key = { _, p -> "p-" + p.first.id }) { _, (chat, name) ->
                    NewTabChatRow(chat, onOpenChat, name, me, client)
                }
            }
            item(key = "h-folders") {
                AppText(
                    "Папки",
                    Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
            // Unlike people, folders always keep their header and show a hint when empty.
            if (folders.isEmpty()) {
                item(key = "no-folders") {
                    AppText("Папки появятся автоматически вместе с работой", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                itemsIndexed(folders, key = { _, f -> "f-" + f.key }) { _, folder ->
                    NewTabFolderRow(onNewChatIn, folder)
                }
            }
            item(key = "h-chats") {
                AppText(
                    "Чаты",
                    Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
            // The empty text tells apart "no chats at all" (blank query) from "search found
            // nothing".
            if (threads.isEmpty()) {
                item(key = "no-chats") {
                    AppText(
                        if (query.isBlank()) "Чатов пока нет" else "Ничего не найдено",
                        Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                itemsIndexed(threads, key = { _, s -> "c-" + s.id }) { _, s ->
                    NewTabSessionRow(onOpenChat, s, machines)
                }
            }
        }
    }
    // Placed outside the Box so it is not a list item. onCreated ignores its second argument,
    // closes the sheet, then opens the new session id as a chat.
    if (showCreate) {
        CreateAssistantSheet(
            client,
            prefs,
            onDismiss = { showCreate = false },
            onCreated = { sid, _ ->
                showCreate = false
                onOpenChat(sid)
            },
        )
    }
}

/** A clickable row: a leading slot, a title and an optional subtitle. */
@Composable
internal fun PageRow(
    onClick: () -> Unit,
    title: String,
    subtitle: String?,
    leading: @Composable () -> Unit,
) {
    // clickable comes before padding, so the padded area is tappable too; heightIn keeps rows at
    // least 56dp even with no subtitle.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 40dp leading slot keeps titles aligned across rows whatever icon or avatar is
        // passed in.
        Box(Modifier.width(40.dp), contentAlignment = Alignment.Center) { leading() }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all remaining width, so long titles are cut to one line
        // with an ellipsis instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            AppText(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // A null or blank subtitle draws no second line, so the title sits alone, centered
            // vertically.
            if (!subtitle.isNullOrBlank()) {
                AppText(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
