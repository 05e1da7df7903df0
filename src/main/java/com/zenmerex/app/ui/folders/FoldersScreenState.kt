/*
 * Helpers for a folder-browser screen that shows one machine's folders. Small accessors read and
 * write Compose state holders owned by the caller. Navigation pushes the current path onto a
 * history list before moving, and pops that list to go back. The overflow menu toggles
 * preferences, bumps a refresh counter, copies the path and switches machines, and each menu
 * action closes the menu before doing its work. Switching machine clears both the path and the
 * history, so going back never lands in a folder of the previous machine.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.files.FileTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each reader returns the holder's current snapshot value, so calling it during composition
 * subscribes that composable to later changes.
 */
private fun selectedMachineId(state: MutableState<String?>): String? = state.value

private fun currentPath(state: MutableState<String?>): String? = state.value

private fun entries(state: MutableState<List<HappierClient.FsEntry>>): List<HappierClient.FsEntry> = state.value

private fun pendingName(state: MutableState<String?>): String? = state.value

/**
 * Unlike the other readers, this one is internal and can be used elsewhere in the module.
 */
internal fun menuTick(state: MutableIntState): Int = state.intValue

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSettingsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nameAsk(state: MutableState<NameAsk?>): NameAsk? = state.value

private fun selectedEntry(state: MutableState<HappierClient.FsEntry?>): HappierClient.FsEntry? = state.value

private fun contextEntry(state: MutableState<HappierClient.FsEntry?>): HappierClient.FsEntry? = state.value

private fun searchQuery(state: MutableState<String>): String = state.value

private fun openedFile(state: MutableState<FileTarget?>): FileTarget? = state.value

private fun previewState(state: MutableState<Pair<List<FileTarget>, Int>?>): Pair<List<FileTarget>, Int>? = state.value

/**
 * Moving from /a to /a/b leaves history as [/a] and the current path as /a/b.
 */
private fun openFolder(
    state: MutableState<String?>,
    history: SnapshotStateList<String>,
    path: String,
) {
    // At the root the current path is null and nothing is pushed, so history holds only real
    // folder paths.
    currentPath(state)?.let { history.add(it) }
    setCurrentPath(state, path)
}

private fun backFolder(
    history: SnapshotStateList<String>,
    onRootChanged: () -> Unit,
    state: MutableState<String?>,
) {
    // With history [/a, /a/b], going back sets the path to /a/b and leaves [/a]; once history is
    // empty, going back calls onRootChanged instead.
    if (history.isNotEmpty()) setCurrentPath(state, history.removeAt(history.lastIndex)) else onRootChanged()
}

// Flip between grid and list layout.
private fun toggleGrid(prefs: AppPrefs, grid: Boolean) {
    // Writes the negation of the value passed in, so the caller must pass the layout currently
    // shown.
    prefs.setFoldersGrid(!grid)
}

@Composable
private fun ColumnScope.folderMenuContent(
    prefs: AppPrefs,
    showHidden: Boolean,
    path: String?,
    machines: List<MachineInfo>,
    menuOpen: MutableState<Boolean>,
    refreshTick: MutableIntState,
    clipboard: ClipboardManager,
    selectedMachine: MutableState<String?>,
    currentFolder: MutableState<String?>,
    history: SnapshotStateList<String>,
) {
    // The label and the icon both follow showHidden, so the item always offers the opposite of the
    // current setting.
    DropdownMenuItem(
        text = { AppText(if (showHidden) "Скрыть скрытые файлы" else "Показать скрытые файлы") },
        onClick = { toggleHidden(prefs, showHidden, menuOpen) },
        leadingIcon = { Icon(if (showHidden) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, null) },
    )
    DropdownMenuItem(
        text = { AppText("Обновить папку") },
        onClick = {
            setMenuOpen(menuOpen, false)
            refreshTick.intValue++
        },
        leadingIcon = { Icon(Icons.Outlined.Refresh, null) },
    )
    // The copy item is shown only when a folder is open, because at the root there is no path to
    // copy.
    path?.let {
        DropdownMenuItem(
            text = { AppText("Скопировать путь") },
            onClick = { copyPath(clipboard, it, menuOpen) },
            leadingIcon = { Icon(Icons.Outlined.ContentCopy, null) },
        )
    }
    // Host switcher, only when more than one machine is known.
    if (machines.size > 1) {
        HorizontalDivider()
        machines.forEach { m ->
            DropdownMenuItem(
                text = { AppText(m.host + if (m.id == selectedMachineId(selectedMachine)) " ✓" else "") },
                onClick = { selectMachine(m, history, menuOpen, selectedMachine, currentFolder) },
            )
        }
    }
}

// Toggle hidden files and close the menu.
private fun toggleHidden(prefs: AppPrefs, showHidden: Boolean, menuOpen: MutableState<Boolean>) {
    setMenuOpen(menuOpen, false)
    prefs.setFoldersShowHidden(!showHidden)
}

// Copy a path to the clipboard.
private fun copyPath(clipboard: ClipboardManager, path: String, menuOpen: MutableState<Boolean>) {
    setMenuOpen(menuOpen, false)
    clipboard.setText(AnnotatedString(path))
}

// Change machine from the overflow menu.
private fun selectMachine(
    machine: MachineInfo,
    history: SnapshotStateList<String>,
    menuOpen: MutableState<Boolean>,
    selectedMachine: MutableState<String?>,
    currentFolder: MutableState<String?>,
) {
    setMenuOpen(menuOpen, false)
    // Tapping the machine that is already selected only closes the menu, keeping its path and
    // history.
    if (machine.id != selectedMachineId(selectedMachine)) {
        setSelectedMachineId(selectedMachine, machine.id)
        // Resetting to the root and clearing history together keeps back navigation within the new
        // machine.
        setCurrentPath(currentFolder, null)
        history.clear()
    }
}

@Composable
private fun folderChatsPanel(
    path: String?,
    chats: List<SessionInfo>,
    onOpenChat: (String) -> Unit,
    onNewChat: (String, String) -> Unit,
    selectedMachine: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    lastActivity: State<Map<String, Long>>,
) {
    // Without an open folder and a selected machine the panel renders nothing at all.
    if (path != null && selectedMachineId(selectedMachine) != null) {
        FolderChats(
            chats,
            lastActivity.value,
            onOpenChat,
            { onNewChat(selectedMachineId(selectedMachine)!!, path) },
            { session -> scope.launch { client.markRead(session.id, lastActivity.value[session.id] ?: 0L) } },
            { session -> scope.launch { client.archiveSession(session.id) } },
        )
    }
}

private fun activityForEntry(
    onOpenSessions: (String) -> Unit,
    sessions: State<Map<String, SessionInfo>>,
    selectedMachine: MutableState<String?>,
    entry: HappierClient.FsEntry,
): StatusView? {
    // Plain files get no status; only directories are checked for session activity.
    if (!entry.isDir) return null
    // Expects a machine to be selected, because the id is read with a non-null assertion.
    return Folders.activity(sessions.value.values, selectedMachineId(selectedMachine)!!, entry.path, onOpenSessions)
}
