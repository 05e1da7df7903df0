package com.zenmerex.app.ui.people

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.platform.LocalContext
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
import com.zenmerex.app.ui.video.CameraXRound
import com.zenmerex.app.ui.video.RecordTrouble
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Opens [page] over the pages already on the stack. */
internal fun open(stack: MutableState<List<PeoplePage>>, page: PeoplePage) {
    stack.value = stack.value + page
}

/** Closes the top page; the chat list stays at the bottom. */
internal fun back(stack: MutableState<List<PeoplePage>>) {
    if (stack.value.size > 1) stack.value = stack.value.dropLast(1)
}

/**
 * The People space: the chat list and, on a stack over it, the new message page, a new group,
 * my profile, the account, the people settings and the blocked list. [onOpenChat] opens a chat by
 * its session id; [current] is the chat shown beside the list.
 */
@Composable
fun PeopleHome(
    client: HappierClient,
    prefs: AppPrefs?,
    onOpenChat: (String) -> Unit,
    current: String = "",
    onAppearance: (() -> Unit)? = null,
    onInvites: (() -> Unit)? = null,
) {
    val stack = remember { mutableStateOf(listOf(PeoplePage.Chats)) }
    val scope = rememberCoroutineScope()
    val me by client.me.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val avatars by client.avatars.collectAsState()
    val acts = rememberPeopleActs()
    var sheet by remember { mutableStateOf<String?>(null) }
    val goBack = backAction(stack)
    val openPage = openPageAction(stack)
    BackHandler(enabled = stack.value.size > 1, onBack = goBack)
    CompositionLocalProvider(LocalPersonAvatars provides avatars, LocalMyFace provides rememberMyFace(client)) {
        when (stack.value.last()) {
            PeoplePage.Chats -> PeopleChatsPage(client, prefs, current, onOpenChat, openPage)
            PeoplePage.NewMessage -> PeopleNewMessageHost(
                client, acts, goBack, onOpenChat,
                onInvite = { sheet = "invite" }, onAdd = { sheet = "add" }, onNewGroup = { openPage(PeoplePage.NewGroup) },
            )
            PeoplePage.NewGroup -> NewGroupPage(client, goBack, onCreated = { goBack(); onOpenChat(it) })
            PeoplePage.Profile -> MyProfilePage(
                client, me, goBack,
                onEdit = { openPage(PeoplePage.Account) },
                onSettings = { openPage(PeoplePage.Settings) },
                onQr = { sheet = "invite" },
                onUsername = { sheet = "username" },
            )
            PeoplePage.Account -> AccountPage(client, me, goBack, onUsername = { sheet = "username" })
            PeoplePage.Settings -> PeopleSettingsPage(
                prefs, People.blocked(settings).size, goBack,
                onBlocked = { openPage(PeoplePage.Blocked) }, onAppearance = onAppearance, onInvites = onInvites,
            )
            PeoplePage.Blocked -> PeopleBlockedHost(client, acts, goBack)
        }
        acts.error?.let { text ->
            AlertDialog(
                onDismissRequest = { acts.error = null },
                confirmButton = { TextButton(onClick = { acts.error = null }) { Text("Понятно") } },
                text = { Text(text) },
            )
        }
        when (sheet) {
            "invite" -> InviteFriendSheet(client, canMakeCodes = false, onSetUsername = { sheet = "username" }, onDismiss = { sheet = null })
            // A request sent from the sheet is a finished call too: the new message page reads its circle again.
            "add" -> AddFriendSheet(client, onDismiss = { sheet = null; acts.finished++ }, onOpenChat = { sheet = null; onOpenChat(it) })
            "username" -> me?.let { profile ->
                ProfileSetupSheet(client, profile, onDone = { sheet = null }, onLater = { sheet = null })
            }
        }
    }
}

/**
 * The People tab: the chat list, and over it the person's or group's chat that a row, a new
 * message or a group's member opened ([open]; null shows the list). [onOpenGame] opens the table a profile's «Сыграть» began.
 */
@Composable
fun PeopleSpace(client: HappierClient, prefs: AppPrefs?, open: MutableState<String?> = remember { mutableStateOf(null) }, onOpenGame: (String) -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // The round videos' camera: it asks for camera and microphone, and a take breaks off when the app leaves.
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val camera = remember(context, owner) { CameraXRound(context, owner) }
    val asked = remember { arrayOfNulls<(RecordTrouble?) -> Unit>(1) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { asked[0]?.invoke(camera.troubleNow(it)) }
    camera.askPermissions = { then -> asked[0] = then; ask.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }
    DisposableEffect(camera) { owner.lifecycle.addObserver(camera.leaving); onDispose { owner.lifecycle.removeObserver(camera.leaving); camera.cancel() } }
    when (val chat = open.value) {
        null -> PeopleHome(client, prefs, onOpenChat = { open.value = it })
        // The chat and the profiles it opens show the people's photos, as the list does.
        else -> CompositionLocalProvider(LocalPersonAvatars provides client.avatars.collectAsState().value, LocalRoundCamera provides camera) {
            PeopleChatScreen(
                client, chat, onBack = { open.value = null },
                onOpenPerson = { person -> scope.launch { runCatching { client.peopleChat(person) }.onSuccess { open.value = it } } },
                prefs = prefs, onOpenGame = onOpenGame,
            )
        }
    }
}
