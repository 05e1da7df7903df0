/*
 * Renders a screen for starting a new message: a search field filters the contacts in circle, and
 * the list shows, in order, shortcut actions (only when the search is empty), incoming friend
 * requests, friends, and outgoing requests. The query lives in local state and is normalised into
 * q, and one shared matches() check filters every section. Friends are sorted by last-seen time
 * and linked to existing chats through a map built from chats. Request buttons are disabled while
 * busy is non-null.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.People.Circle
import com.zenmerex.app.core.people.People.Person
import com.zenmerex.app.core.people.Presence
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.TextButton

/** «Новое сообщение» — поиск контактов + найти/добавить. */
@Composable
fun NewMessagePage(
    circle: Circle?,
    chats: List<SessionInfo>,
    myId: String?,
    seen: Map<String, Long>,
    now: Long,
    busy: String?,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,           // chat id
    onOpenPerson: (Person) -> Unit,         // есть дружба, нет чата
    onAccept: (Person) -> Unit,
    onDecline: (Person) -> Unit,
    onInvite: () -> Unit,
    onAdd: () -> Unit,
    onNewGroup: () -> Unit,
) {
    // Remembered so the typed text survives recomposition.
    var query by remember { mutableStateOf("") }
    // Normalised once per recomposition: "  @Anna " becomes "anna", so a pasted @username still
    // matches. Only one leading @ is removed.
    val q = query.trim().lowercase().removePrefix("@")

    // Case-insensitive substring match on display name or username. An empty q matches everyone,
    // so every section shows unfiltered.
    fun matches(p: Person): Boolean =
        q.isEmpty() || p.name.lowercase().contains(q) || p.username.lowercase().contains(q)

    // Maps each peer's person id to the chat id, for chats where People.peerOf returns a peer for
    // myId. Chats with no peer are dropped, and if two chats share a peer, toMap keeps the later
    // one. Recomputed only when chats or myId change.
    val peerChatByPerson = remember(chats, myId) {
        chats.mapNotNull { c -> People.peerOf(c, myId)?.let { p -> p.id to c.id } }.toMap()
    }

    // Most recently seen friends come first. Friends missing from seen count as 0, and ties are
    // broken by lowercase name. For example, seen {a:50, b:90} with friends a, b, c gives b, a, c.
    // Recomputed only when circle or seen change, not on typing.
    val friends = remember(circle, seen) {
        (circle?.friends ?: emptyList()).sortedWith(
            compareByDescending<Person> { seen[it.id] ?: 0L }.thenBy { it.name.lowercase() }
        )
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            PeopleTopBar("Новое сообщение", onBack)
            SearchPill(
                value = query, onValueChange = { query = it.take(64) },
                placeholder = "Поиск контактов", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
            Spacer(Modifier.height(10.dp))
            // weight(1f) gives the list the height left below the top bar and the search field.
            LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp)) {

                // The action card shows only while nothing is searched, so search results start at
                // the top.
                if (q.isEmpty()) {
                    item("actions") {
                        PeopleCard {
                            PeopleItemRow("Новая группа", Icons.Outlined.Groups, RowColors.Violet, onClick = onNewGroup)
                            PeopleItemRow("Пригласить друзей", Icons.Outlined.PersonAdd, RowColors.Blue, onClick = onInvite)
                            // The label and icon follow canScanQr, but onAdd handles both cases.
                            PeopleItemRow(
                                if (canScanQr) "Добавить по QR-коду" else "Добавить по ссылке",
                                if (canScanQr) Icons.Outlined.QrCodeScanner else Icons.Outlined.Link,
                                RowColors.Green, onClick = onAdd,
                            )
                        }
                    }
                }

                // Incoming requests use the same filter as friends. The whole card is left out
                // when none match.
                val incoming = (circle?.incoming ?: emptyList()).filter { matches(it) }
                if (incoming.isNotEmpty()) {
                    item("incoming") {
                        PeopleCard("Хотят дружить", Modifier.padding(top = 12.dp)) {
                            incoming.forEach { p ->
                                PersonLine(p.name, p.id, p.handle ?: "хочет добавить вас в друзья") {
                                    // Both accept and decline stay disabled while busy is
                                    // non-null.
                                    IconButton(onClick = { onDecline(p) }, enabled = busy == null) {
                                        Icon(Icons.Filled.Close, "Отклонить", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    FilledTonalIconButton(onClick = { onAccept(p) }, enabled = busy == null) {
                                        Icon(Icons.Filled.Check, "Принять", tint = Color.Black)
                                    }
                                }
                            }
                        }
                    }
                }

                val matchedFriends = friends.filter { matches(it) }
                when {
                    // A null circle is treated as still loading, and the spinner takes the place
                    // of the friends card.
                    circle == null -> item("loading") { CircularProgressIndicator(color = RowColors.Orange) }
                    matchedFriends.isNotEmpty() -> item("friends") {
                        PeopleCard("Друзья", Modifier.padding(top = 12.dp)) {
                            matchedFriends.forEach { p ->
                                val chatId = peerChatByPerson[p.id]
                                val online = Presence.online(seen[p.id], now)
                                // Opens the known chat if there is one; otherwise the person goes
                                // to onOpenPerson.
                                PersonLine(p.name, p.id, friendLine(p), online = online, onClick = {
                                    if (chatId != null) onOpenChat(chatId) else onOpenPerson(p)
                                }) {
                                    // A spinner appears only on the row whose id follows the
                                    // "chat-" prefix in busy.
                                    if (busy == "chat-" + p.id) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                    q.isEmpty() -> item("no-friends") {
                        Spacer(Modifier.height(0.dp))
                    }
                    else -> item("nothing") {
                        Spacer(Modifier.height(0.dp))
                    }
                }

                // Outgoing requests come last. Cancelling one calls onDecline with that person.
                val outgoing = (circle?.outgoing ?: emptyList()).filter { matches(it) }
                if (outgoing.isNotEmpty()) {
                    item("outgoing") {
                        PeopleCard("Ждут ответа", Modifier.padding(top = 12.dp)) {
                            outgoing.forEach { p ->
                                PersonLine(p.name, p.id, "запрос отправлен") {
                                    TextButton(onClick = { onDecline(p) }, enabled = busy == null) {
                                        Text("Отменить", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Uses the generic "friend" label when the person has no handle.
 */
fun friendLine(p: Person): String = p.handle ?: "друг"
