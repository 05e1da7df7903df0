/*
 * Draws the top bar of an assistant's chat and the sheets it opens. The bar resolves the assistant
 * from the collected sessions and account settings. Tapping the row, or the menu item, raises a
 * profile flag that shows AssistantProfileSheet. The sheet's onSettings hides the profile, records
 * the page and shows AssistantSettings at that page. The sheet reads the instructions file from
 * the session's folder on its machine and feeds the text, its split paragraphs and the
 * notification state into AssistantProfileBody.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.people.rememberProfileHeaderTrack
import com.zenmerex.app.ui.people.setChatMuted
import kotlinx.coroutines.launch

/**
 * The bar over an assistant's chat: its face and name, and the menu with «Профиль ассистента».
 * The profile's «Настройки» (and «Модель», «Память ассистента») open [AssistantSettings] at that
 * page. Nothing is drawn for a chat that is not an assistant's.
 */
@Composable
fun AssistantChatBar(client: HappierClient, prefs: AppPrefs, sessionId: String) {
    // Both flows are collected as state, so the bar recomposes and re-resolves the assistant
    // whenever a session or the account settings change.
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val a = sessions[sessionId]?.let { Assistants.of(it, settings) } ?: return
    // The menu flag is not keyed, while the other three are keyed to sessionId, so switching chats
    // closes the profile and settings and forgets the chosen page.
    var menu by remember { mutableStateOf(false) }
    var profile by remember(sessionId) { mutableStateOf(false) }
    var settingsOpen by remember(sessionId) { mutableStateOf(false) }
    // Holds the page picked from the profile so the settings open there; null means the overview.
    var settingsPage by remember(sessionId) { mutableStateOf<AssistantPage?>(null) }
    // A tap anywhere on the row opens the profile, the same as the menu item.
    Row(
        Modifier.fillMaxWidth().clickable { profile = true }.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AssistantAvatar(a.name, a.avatar, 36.dp)
        AppText(a.name, Modifier.weight(1f).padding(start = 10.dp), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The Box wraps the button and the menu so the dropdown anchors to the button.
        Box {
            IconButton({ menu = true }) { Icon(Icons.Outlined.MoreVert, "Меню ассистента") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = { AppText("Профиль ассистента") },
                    leadingIcon = { Icon(Icons.Outlined.Person, null) },
                    onClick = { menu = false; profile = true },
                )
            }
        }
    }
    // The order in onSettings hides the profile before opening the settings, so this path never
    // shows both sheets at once.
    if (profile) AssistantProfileSheet(
        client, a,
        onSettings = { page -> profile = false; settingsPage = page; settingsOpen = true },
        onDismiss = { profile = false },
    )
    // settingsPage is not cleared on dismiss, but every open from the profile overwrites it first.
    if (settingsOpen) AssistantSettings(
        client, a, prefs, LocalChatRegistry.current?.forSession(sessionId),
        onDismiss = { settingsOpen = false }, startPage = settingsPage,
    )
}

/**
 * The assistant's profile in a sheet: [AssistantProfileBody] over the assistant's instructions
 * file (its «Кто ты» section is the description, the whole file the prompt). [onSettings] opens
 * the settings at a page (null: the overview).
 */
@Composable
internal fun AssistantProfileSheet(
    client: HappierClient,
    a: Assistants.Assistant,
    onSettings: (AssistantPage?) -> Unit,
    onDismiss: () -> Unit,
) {
    val machines by client.machines.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val scope = rememberCoroutineScope()
    // Reload counter: onChat increments it, which restarts produceState and reads the file again.
    var round by remember { mutableIntStateOf(0) }
    // Setting value to null first makes prompt null while a read runs, so null means loading and a
    // string means done.
    val prompt by produceState<String?>(null, a.session.id, round) {
        value = null
        val machine = a.session.machineId
        val path = a.session.path
        // A missing machine or path, or a failed read, gives an empty string instead of null, so
        // loading still ends.
        value = if (machine == null || path == null) "" else
            runCatching { client.fsRead(machine, RemotePath.join(path, "CLAUDE.md")).decodeToString() }.getOrDefault("")
    }
    // Splits on blank lines, including lines of only whitespace, then trims and drops empties:
    // "A\n\n  \nB" gives ["A", "B"]. It stays null while the prompt loads.
    val about = prompt?.let { text ->
        Assistants.characterOf(text).orEmpty().split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }
    }
    val muted = NotifyPolicy.of(settings).muted(a.session.id)
    val appearance = remember { mutableStateOf(false) }
    if (appearance.value) AvatarSaveSheet(client, a.name, a.avatar, Assistants.avatarKey(a.session)) { appearance.value = false }
    // The host from the live machine list wins over the one stored on the session.
    val host = machines[a.session.machineId]?.host ?: a.session.host
    // Only known values become rows. A session with no path gives just the computer row, and one
    // with neither gives an empty list.
    val info = listOfNotNull(host?.let { "Компьютер" to it }, a.session.path?.let { "Папка" to it })
    val clipboard = LocalClipboardManager.current
    // Five fold flags are remembered once and handed out by index below, so each index must keep
    // its slot in the body's arguments.
    val folds = remember { List(5) { mutableStateOf(false) } }
    AdaptiveSheet(onDismiss = onDismiss) {
        // The constraints give the available width, which is passed as bannerHeight, so the banner
        // is as tall as the sheet is wide.
        BoxWithConstraints {
            val width = maxWidth
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                AssistantProfileBody(
                    rememberProfileHeaderTrack(), a.session.id, a.name,
                    onEdit = { onSettings(null) },
                    onPickModel = { onSettings(AssistantPage.Model) },
                    chatNotify = if (muted) NotifyPolicy.Chat.Mute else NotifyPolicy.Chat.Always,
                    onNotifications = { scope.launch { setChatMuted(client, a.session, muted) {} } },
                    onFolder = {},
                    bannerHeight = width, bannerUrl = a.role, bottomBar = null,
                    appearanceOpen = appearance, portraitUrl = a.avatar,
                    onMemory = { onSettings(AssistantPage.Memory) },
                    showPrompt = true, actions = emptyList(), profileItems = about, clipboard = clipboard,
                    onResetSession = { onSettings(null) }, profileMenu = folds[0], profileSheet = folds[1],
                    promptFolded = folds[2], agentPrompt = prompt, infoFolded = folds[3],
                    onChat = { round++ }, onProfile = {}, webReady = false, mcpReady = false, onWeb = {},
                    editing = false, onClear = {}, history = info, infoState = folds[4],
                )
            }
        }
    }
}
