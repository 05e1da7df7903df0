package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The busy key and the last error that the people pages share, and the runner of their server calls. */
class PeopleActs(private val scope: CoroutineScope) {
    var busy by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    /** Counts finished calls, so a page reads again after each one, however quickly it answered. */
    var finished by mutableStateOf(0)

    /** Runs [call] under the busy key [key]; its failure becomes [error]. */
    fun act(key: String, call: suspend () -> Unit) {
        busy = key; error = null
        scope.launch {
            runCatching { call() }.onFailure { error = ErrorText.of(it, "Не получилось") }
            busy = null
            finished++
        }
    }
}

@Composable
fun rememberPeopleActs(): PeopleActs {
    val scope = rememberCoroutineScope()
    return remember(scope) { PeopleActs(scope) }
}

/**
 * The new message page over the friends circle: requests are accepted and declined (a sent one
 * cancelled) on the server, and a friend without a chat gets one made.
 */
@Composable
fun PeopleNewMessageHost(
    client: HappierClient,
    acts: PeopleActs,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    onInvite: () -> Unit,
    onAdd: () -> Unit,
    onNewGroup: () -> Unit,
) {
    val me by client.me.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    var circle by remember { mutableStateOf<People.Circle?>(null) }
    // Read again after each finished call, so an accepted or declined request moves at once.
    LaunchedEffect(acts.finished) {
        circle = runCatching { People.circle(client.friends()) }.getOrElse {
            acts.error = ErrorText.of(it, "Друзья не загрузились"); circle
        }
    }
    NewMessagePage(
        circle, People.listedChats(sessions.values, settings, me?.id), me?.id, emptyMap(), System.currentTimeMillis(), acts.busy,
        onBack = onBack,
        onOpenChat = onOpenChat,
        onOpenPerson = { p -> acts.act("chat-" + p.id) { onOpenChat(client.peopleChat(p)) } },
        onAccept = { p -> acts.act("accept-" + p.id) { client.addFriend(p) } },
        onDecline = { p -> acts.act("decline-" + p.id) { client.removeFriend(p.id) } },
        onInvite = onInvite,
        onAdd = onAdd,
        onNewGroup = onNewGroup,
    )
}

/** The blocked list from the account settings; unblocking goes to the server. */
@Composable
fun PeopleBlockedHost(client: HappierClient, acts: PeopleActs, onBack: () -> Unit) {
    val settings by client.accountSettings.collectAsState()
    BlockedPage(People.blockedNames(settings), acts.busy, onBack) { id ->
        acts.act("unblock-$id") { client.unblockPerson(id) }
    }
}
