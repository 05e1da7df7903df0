package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.SwitchRow
import kotlinx.coroutines.launch

/** The words of the games' window of assistant [name]. */
fun gameWindowsWords(name: String): PlaceWindowsWords =
    PlaceWindowsWords("game", "В играх", "Так $name может, когда играет; в личном чате действуют свои права.")

/** The words of the window of group [groupId] for assistant [name]. */
fun groupWindowsWords(groupId: String, name: String): PlaceWindowsWords =
    PlaceWindowsWords(AssistantWindows.groupPlace(groupId), "В группе", "Так $name может в этой группе; в личном чате действуют свои права.")

/**
 * The windows of an assistant: its folders on the computer, the internet and what it may do. Without
 * [words] these are the grants of its own chat; with them, those of the place they name. Each
 * change is written to the account settings, which the assistant's computer follows.
 */
@Composable
fun AssistantWindowsGroups(
    client: HappierClient,
    session: SessionInfo,
    words: PlaceWindowsWords? = null,
    presentation: RightsWindowsPresentation? = null,
) {
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    val key = Assistants.avatarKey(session) ?: return
    val place = words?.place
    val w = place?.let { AssistantWindows.ofPlace(settings, key, it) } ?: AssistantWindows.of(settings, key)
    val enabled = presentation?.online ?: true
    val scope = rememberCoroutineScope()
    var error by remember(session.id, place) { mutableStateOf<String?>(null) }
    var editing by remember(session.id, place) { mutableStateOf<AssistantWindows.Folder?>(null) }
    var adding by remember(session.id, place) { mutableStateOf(false) }

    fun save(target: String?, change: (AssistantWindows) -> AssistantWindows) {
        error = null
        scope.launch {
            runCatching {
                client.updateAccountSettings { s ->
                    if (target == null) AssistantWindows.change(s, key, change = change)
                    else AssistantWindows.changePlace(s, key, target, change = change)
                }
            }.onFailure { error = ErrorText.of(it, "нет связи") }
        }
    }

    presentation?.focused?.let { Notice(it.reason, title = it.title) }
    Group(words?.title ?: "Папки компьютера", footer = words?.footer) {
        val folders = w.folders
        if (folders == null) {
            Hint(AssistantWindows.defaultFoldersText(machines[session.machineId]?.platform))
        } else if (folders.isEmpty()) {
            Hint("Папки компьютера закрыты")
        }
        folders.orEmpty().forEach { f ->
            NavRow(
                RemotePath.name(f.path).ifBlank { f.path },
                subtitle = f.path,
                icon = Icons.Outlined.Folder,
                value = if (f.write) "чтение и запись" else "чтение",
                enabled = enabled,
                onClick = { editing = f },
            )
        }
        ActionRow("Открыть папку", enabled = enabled && presentation?.folderControls != false) { adding = true }
    }
    Group("Интернет") {
        w.networkChoices().forEach { n ->
            ChoiceRow(n.title, n.subtitle, selected = w.network == n, enabled = enabled, radio = true) {
                save(place) { it.copy(network = n) }
            }
        }
    }
    Group("Что может") {
        SwitchRow("Запускать агентов", checked = w.agents, enabled = enabled) { on -> save(place) { it.copy(agents = on) } }
        SwitchRow("Команды на компьютере", checked = w.computer, enabled = enabled) { on -> save(place) { it.copy(computer = on) } }
        SwitchRow("Свои инструменты", checked = w.tools, enabled = enabled) { on -> save(place) { it.copy(tools = on) } }
        SwitchRow("Писать от моего имени", checked = w.writeAsMe, enabled = enabled) { on -> save(place) { it.copy(writeAsMe = on) } }
        SwitchRow("Видеть личное", checked = w.personal, enabled = enabled) { on -> save(place) { it.copy(personal = on) } }
    }
    presentation?.browser?.invoke()
    error?.let { Notice("Не сохранилось: $it", true) }

    editing?.let { f ->
        RightsEditFolderSheet(f, presentation, key, settings, enabled, onDismiss = { editing = null }) { write ->
            save(place) { cur ->
                cur.copy(folders = cur.folders.orEmpty().mapNotNull { if (it.path != f.path) it else write?.let { x -> it.copy(write = x) } })
            }
            editing = null
        }
    }
    if (adding) {
        val here = presentation?.place
            ?: RightsPlace(place, words?.title ?: "Личный чат", Icons.AutoMirrored.Outlined.Chat, Hue.Blue, words)
        RightsOpenFolderSheet(
            client, session, here, presentation?.places ?: listOf(here), key, settings, "",
            presentation?.folderControls ?: true, onDismiss = { adding = false },
        ) { target, picked ->
            save(target.id) { cur ->
                cur.copy(folders = cur.folders.orEmpty().filter { f -> picked.none { it.path == f.path } } + picked)
            }
            adding = false
        }
    }
}
