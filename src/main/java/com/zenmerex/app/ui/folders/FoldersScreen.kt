/*
 * Shows a remote folder browser for one machine. Listings are fetched through `lister` and cached
 * in Compose state: `path`, a screen-local history stack and `reloadKey` drive one loading effect.
 * Taps on rows dispatch to navigation, a text editor, an image gallery or a file viewer, and these
 * open as overlays above the list. Create, rename and delete run in a coroutine against the
 * client, then bump `reloadKey` to re-list. Any failure is stored in `loadFailed`, which the body
 * checks before the spinner and the listing.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.LocalChatStatus
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.FileViewer
import com.zenmerex.app.ui.settings.MachineOrder
import com.zenmerex.app.ui.settings.rememberSteadyMachines
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The root composable of the folder browser. It owns every piece of navigation and dialog state,
 * and `lister` defaults to `client::fsList`. It is called once to pick the start folder and then
 * again on every (machine, path, reload) change.
 */
@Composable
fun FoldersScreen(
    client: HappierClient,
    prefs: AppPrefs,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    onNewChatIn: (machineId: String, folder: String) -> Unit,
    lister: suspend (String, String) -> List<HappierClient.FsEntry> = client::fsList,
    /** Стартовая папка; без неё — ~/projects или домашняя. */
    startPath: String? = null,
) {
    // Machines, sessions and pins are observed as state, so a new session list re-derives the
    // chats block and the per-folder status without a reload.
    val machines by client.machines.collectAsState()
    val allSessions by client.sessions.collectAsState()
    val pins by client.pins.collectAsState()
    // `version` is used only as a key for re-reading the folder preferences below.
    val version by prefs.version.collectAsState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Стартовая машина — первая включённая в едином порядке машин.
    val snapshot = rememberSteadyMachines(machines)
    // Saved across recreation. It stays null when `MachineOrder.firstUp` finds no machine, which
    // makes the body show the "no computers" hint and keeps both load effects idle.
    var machineId by rememberSaveable {
        mutableStateOf<String?>(MachineOrder.firstUp(snapshot)?.id)
    }
    // Read from the live `machines` map, not from the snapshot, so a home directory that arrives
    // later changes this value and re-runs the start-path effect.
    val homeDir = machineId?.let { machines[it] }?.homeDir

    // `startPath` only seeds the first value; after that the path is saved and restored like
    // `machineId`.
    var path by rememberSaveable { mutableStateOf(startPath) }
    // The navigation history is plain `remember`, so after recreation the restored `path` has an
    // empty stack and Back goes straight to `onBack`.
    val backStack = remember { mutableStateListOf<String>() }
    // null means the current listing is still loading; a non-null empty list means the folder
    // really has no entries.
    var entries by remember { mutableStateOf<List<HappierClient.FsEntry>?>(null) }
    var loadFailed by remember { mutableStateOf<String?>(null) }
    // Every increment re-runs the listing effect for the same machine and path; it is bumped by
    // Retry, after mutations and when the editor closes.
    var reloadKey by remember { mutableIntStateOf(0) }

    // Вид и показ скрытых — из настроек; ключ version перечитывает их после смены.
    val grid = remember(version) { prefs.foldersGrid }
    val showHidden = remember(version) { prefs.foldersShowHidden }
    // Чаты папки снизу или сверху списка.
    val chatsBottom = remember(version) { prefs.foldersChatsBottom }

    var showMenu by remember { mutableStateOf(false) }
    var showNewMenu by remember { mutableStateOf(false) }
    // Non-null while the name dialog for a new folder or file is open.
    var askName by remember { mutableStateOf<NameAsk?>(null) }
    var renameTarget by remember { mutableStateOf<HappierClient.FsEntry?>(null) }
    var deleteTarget by remember { mutableStateOf<HappierClient.FsEntry?>(null) }
    var textTarget by remember { mutableStateOf<String?>(null) }
    // `viewer` holds one file, while `viewerList` holds the gallery's targets plus the index to
    // start on; each opens its own overlay.
    var viewer by remember { mutableStateOf<FileTarget?>(null) }
    var viewerList by remember { mutableStateOf<Pair<List<FileTarget>, Int>?>(null) }

    // Стартовый путь: ~/projects, если он читается, иначе домашняя папка.
    LaunchedEffect(machineId, homeDir) {
        // The start folder is chosen only while no path is set, so a `startPath`, a restored path
        // or a path already picked here is never overwritten.
        val id = machineId ?: return@LaunchedEffect
        if (path != null) return@LaunchedEffect
        val base = homeDir ?: return@LaunchedEffect
        val projects = "$base/projects"
        // Probes `$base/projects` with a real listing. If the probe throws, for example on
        // `/home/u` with no projects folder, the path falls back to `/home/u` itself.
        val home = projects.takeIf { runCatching { lister(id, it) }.isSuccess } ?: base
        // `runCatching` also swallows `CancellationException`, so this check is what stops a
        // cancelled run (the machine changed mid-probe) from writing a stale path.
        ensureActive()
        path = home
    }

    // Keyed on all three inputs. Each key change resets `entries` and `loadFailed` first, so the
    // body drops back to the spinner before the new result or error lands.
    LaunchedEffect(machineId, path, reloadKey) {
        val id = machineId ?: return@LaunchedEffect
        val p = path ?: return@LaunchedEffect
        entries = null
        loadFailed = null
        runCatching { lister(id, p) }
            .onSuccess { entries = it }
            .onFailure {
                // Машина офлайн или путь удалён — показываем причину.
                loadFailed = ErrorText.of(it, "Папка недоступна")
            }
    }

    // Назад идёт по экранной истории папок; без истории — onBack.
    fun back() {
        // Pops the most recent entry. Example: opening `/a` then `/a/b` leaves the stack as
        // [`/a`], so Back returns to `/a` and then falls through to `onBack`.
        if (backStack.isEmpty()) onBack() else path = backStack.removeAt(backStack.lastIndex)
    }

    // Every in-screen navigation, including breadcrumb jumps, goes through here. It pushes the
    // folder being left, so Back after jumping from `/a/b/c` to `/a` returns to `/a/b/c`.
    fun open(dir: String) {
        path?.let { backStack.add(it) }
        path = dir
    }

    // System Back is handed to the editor or single-file viewer while either is open; otherwise it
    // walks the folder history.
    BackHandler(enabled = textTarget == null && viewer == null) {
        back()
    }

    // `all` keeps hidden entries, and the name dialogs check collisions against it; `list` is only
    // what is displayed.
    val all = entries ?: emptyList()
    // Скрытые — имена с точкой в начале.
    val list = all.filter { showHidden || !it.name.startsWith(".") }
    val machine = machineId
    val here = path
    // Chats are recomputed only when the sessions, the machine or the current folder change.
    val chats = remember(allSessions, machine, here) {
        if (machine != null && here != null) Folders.chatsIn(allSessions.values, machine, here) else emptyList()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // ── Шапка: назад · хлебные крошки · вид · ⋮ — цельной строкой ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 4.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { back() }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") }
                Crumbs(
                    path = path,
                    homeDir = homeDir,
                    modifier = Modifier.weight(1f),
                    onOpen = { open(it) },
                )
                // The click only writes the preference; the icon and the layout flip once `grid`
                // is re-read through its `version` key.
                IconButton(onClick = { prefs.foldersGrid = !grid }) {
                    Icon(
                        imageVector = if (grid) Icons.AutoMirrored.Outlined.ViewList
                            else Icons.Outlined.GridView,
                        contentDescription = if (grid) "Показать списком" else "Показать плиткой",
                    )
                }
                Box {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Outlined.MoreVert, "Меню")
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Текущая машина — первым пунктом; тап раскрывает выбор машины.
                        var expanded by remember { mutableStateOf(false) }
                        // Resolved from the ordered snapshot; if the current id is not in it, the
                        // row shows a dash.
                        val cur = snapshot.firstOrNull { it.id == machineId }
                        DropdownMenuItem(
                            text = { AppText(cur?.host ?: "—") },
                            trailingIcon = { Icon(Icons.Outlined.UnfoldMore, null) },
                            onClick = { expanded = true },
                        )
                        // A nested menu anchored inside the overflow menu. Its `expanded` flag is
                        // local to the menu content, so it starts closed each time the overflow
                        // menu opens.
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            snapshot.forEach { m ->
                                DropdownMenuItem(
                                    text = { AppText(m.host) },
                                    onClick = {
                                        // Смена машины перезапускает загрузку: путь и история
                                        // сбрасываются, старт берётся от её homeDir.
                                        machineId = m.id
                                        path = null
                                        backStack.clear()
                                        expanded = false
                                    },
                                )
                            }
                        }
                        // Показ скрытых — пунктом с галкой.
                        DropdownMenuItem(
                            text = { AppText(if (showHidden) "Скрывать скрытые" else "Показывать скрытые") },
                            leadingIcon = {
                                Icon(
                                    if (showHidden) Icons.Outlined.CheckBox
                                    else Icons.Outlined.CheckBoxOutlineBlank,
                                    null,
                                )
                            },
                            onClick = {
                                prefs.foldersShowHidden = !showHidden
                                showMenu = false
                            },
                        )
                        // Disabled until a start path has been resolved.
                        DropdownMenuItem(
                            text = { AppText("Скопировать путь") },
                            leadingIcon = { Icon(Icons.Outlined.ContentCopy, null) },
                            enabled = here != null,
                            onClick = {
                                here?.let { clipboard.setText(AnnotatedString(it)) }
                                showMenu = false
                            },
                        )
                    }
                }
            }

            // Чаты текущей папки — блок над или под списком.
            val chatsBlock: @Composable () -> Unit = {
                ChatsBlock(
                    chats = chats,
                    pins = pins,
                    onOpen = onOpenChat,
                )
            }

            // The branch order decides what wins: no machine, then error, then loading, then
            // entries, then empty. A folder holding only dot-files while hidden files are off
            // reaches the "folder empty" hint, because `entries` is non-null but `list` is empty.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when {
                    machineId == null -> Hint("Нет компьютеров")
                    // Ошибка — раньше спиннера и «Папка пуста», чтобы причина была видна.
                    loadFailed != null -> Column {
                        // The folder's chats stay reachable even when the listing failed.
                        chatsBlock()
                        AppText(
                            loadFailed!!,
                            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Bumping the key re-runs the listing effect, which clears `loadFailed`
                        // before trying again.
                        TextButton(
                            onClick = { reloadKey++ },
                            modifier = Modifier.padding(horizontal = 12.dp),
                        ) { AppText("Повторить") }
                    }
                    entries == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    list.isNotEmpty() -> {
                        // The ambient status mapper is applied to a session below; its result
                        // decorates subfolder tiles.
                        val chatStatus = LocalChatStatus.current
                        // Статус папки — по чатам, что лежат в ней.
                        val statusOf: (HappierClient.FsEntry) -> StatusView? = { e ->
                            val id = machineId
                            if (id == null || !e.isDir) {
                                null
                            } else {
                                // For a subfolder, only the first chat that `Folders.chatsIn`
                                // returns for that subfolder's path sets its status. Files, and
                                // folders with no chats, get null.
                                Folders.chatsIn(allSessions.values, id, e.path).firstOrNull()?.let(chatStatus)
                            }
                        }
                        // The checks run in order, so a name that both `isEditable` and `isImage`
                        // accept opens in the text editor.
                        val onEntryClick: (HappierClient.FsEntry) -> Unit = { e ->
                            when {
                                e.isDir -> {
                                    open(e.path)
                                }
                                Folders.isEditable(e.name) -> {
                                    textTarget = e.path
                                }
                                Folders.isImage(e.name) -> {
                                    // Картинки папки — одной галереей, с этой первой.
                                    val id = machineId
                                    if (id != null) {
                                        // The gallery is built from the displayed list, in display
                                        // order. Example: for [`a.png`, `b.txt`, `c.jpg`], tapping
                                        // `c.jpg` yields targets [`a.png`, `c.jpg`] with start
                                        // index 1.
                                        val images = list.filter { !it.isDir && Folders.isImage(it.name) }
                                        viewerList = images.map { FileTarget(id, it.path) } to images.indexOf(e)
                                    }
                                }
                                else -> {
                                    // Anything neither editable nor an image falls through to the
                                    // generic single-file viewer.
                                    machineId?.let { viewer = FileTarget(it, e.path) }
                                }
                            }
                        }
                        // Меню строки: новый чат, просмотр, путь, переименовать, удалить.
                        val entryMenu: @Composable (HappierClient.FsEntry, () -> Unit) -> Unit = { e, dismiss ->
                            if (e.isDir) {
                                // The machine id is read at click time, so the chat opens on
                                // whichever machine is current when the item is chosen.
                                DropdownMenuItem(
                                    text = { AppText("Новый чат в папке") },
                                    onClick = {
                                        dismiss()
                                        machineId?.let { onNewChatIn(it, e.path) }
                                    },
                                )
                            } else {
                                DropdownMenuItem(
                                    text = { AppText("Просмотр") },
                                    onClick = {
                                        dismiss()
                                        machineId?.let { viewer = FileTarget(it, e.path) }
                                    },
                                )
                            }
                            DropdownMenuItem(
                                text = { AppText("Скопировать путь") },
                                onClick = {
                                    dismiss()
                                    clipboard.setText(AnnotatedString(e.path))
                                },
                            )
                            DropdownMenuItem(
                                text = { AppText("Переименовать") },
                                onClick = {
                                    dismiss()
                                    renameTarget = e
                                },
                            )
                            DropdownMenuItem(
                                text = { AppText("Удалить") },
                                onClick = {
                                    dismiss()
                                    deleteTarget = e
                                },
                            )
                        }
                        if (grid) {
                            // `Adaptive(104.dp)` fits as many columns of at least 104 dp as the
                            // width allows. The 88 dp bottom padding lets the last row scroll
                            // above the area where the floating button sits.
                            LazyVerticalGrid(
                                columns = GridCells.Adaptive(104.dp),
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 88.dp),
                            ) {
                                // Блок чатов — на всю ширину.
                                if (!chatsBottom) {
                                    // The chats item spans `maxLineSpan`, which takes a full row
                                    // whatever the column count.
                                    item(span = { GridItemSpan(maxLineSpan) }) { chatsBlock() }
                                }
                                // Entries are keyed by name, which is unique inside one directory,
                                // so items keep their identity across reloads of the same folder.
                                items(list, key = { it.name }) { e ->
                                    EntryTile(e, statusOf(e), { onEntryClick(e) }) { _, dismiss -> entryMenu(e, dismiss) }
                                }
                                if (chatsBottom) {
                                    item(span = { GridItemSpan(maxLineSpan) }) { chatsBlock() }
                                }
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 88.dp),
                            ) {
                                if (!chatsBottom) {
                                    item { chatsBlock() }
                                }
                                // Same keying as the grid, so switching layouts does not change
                                // item identity rules.
                                items(list, key = { it.name }) { e ->
                                    EntryRow(e, statusOf(e), { onEntryClick(e) }) { _, dismiss -> entryMenu(e, dismiss) }
                                }
                                if (chatsBottom) {
                                    item { chatsBlock() }
                                }
                            }
                        }
                    }
                    else -> Column {
                        chatsBlock()
                        // Reached when the load succeeded but nothing is shown, either because the
                        // folder has no entries or because it has only hidden ones.
                        Hint("Папка пуста")
                    }
                }

                // FAB «+» — поверх списка, когда есть путь и машина; новый чат — в текущей папке.
                if (here != null && machineId != null) {
                    Box(modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                        FloatingActionButton(onClick = { showNewMenu = true }) {
                            Icon(Icons.Filled.Add, "Создать")
                        }
                        DropdownMenu(expanded = showNewMenu, onDismissRequest = { showNewMenu = false }) {
                            DropdownMenuItem(
                                text = { AppText("Новый чат") },
                                onClick = {
                                    showNewMenu = false
                                    val mid = machineId ?: return@DropdownMenuItem
                                    onNewChatIn(mid, here)
                                },
                                leadingIcon = { Icon(Icons.Outlined.Chat, null) },
                            )
                            // Only records which kind of name to ask for; the dialog at the end of
                            // the composable does the creation.
                            DropdownMenuItem(
                                text = { AppText("Новая папка") },
                                onClick = { showNewMenu = false; askName = NameAsk.Folder },
                                leadingIcon = { Icon(Icons.Outlined.CreateNewFolder, null) },
                            )
                            DropdownMenuItem(
                                text = { AppText("Новый файл") },
                                onClick = { showNewMenu = false; askName = NameAsk.File },
                                leadingIcon = { Icon(Icons.AutoMirrored.Outlined.NoteAdd, null) },
                            )
                        }
                    }
                }
            } // Box
        } // Column

        // Текстовый редактор поверх папки; по закрытию список перечитывается.
        val editing = textTarget
        if (editing != null) {
            // The close callback clears the overlay and re-lists, so size or name changes made in
            // the editor show up in the folder.
            TextEditorScreen(client, machineId!!, editing) {
                textTarget = null
                reloadKey++
            }
        }

        // Просмотрщик файла — поверх папки; пока открыт, «Назад» папки не срабатывает.
        val viewing = viewer
        if (viewing != null) {
            // Closing clears only the single-file state; the gallery has its own state below.
            FileViewer(viewing) { viewer = null }
        }

        // Галерея картинок папки — поверх списка.
        val gallery = viewerList
        if (gallery != null) {
            // Opens the gallery at the tapped image's position, computed in the click handler.
            FileViewer(gallery.first, gallery.second) { viewerList = null }
        }
    } // корневой Box

    // Переименование: занятые имена — все имена списка, кроме своего.
    val rename = renameTarget
    if (rename != null) {
        // The entry's own name is removed from the taken set, so keeping it unchanged is not
        // flagged. Example: renaming `a.txt` among [`a.txt`, `b.txt`] gives {`b.txt`}.
        val taken = all.map { it.name }.toSet() - rename.name
        NameDialog(
            ask = NameAsk.Rename,
            taken = taken,
            initialName = rename.name,
            onDismiss = { renameTarget = null },
            onConfirm = { newName ->
                val id = machineId ?: return@NameDialog
                renameTarget = null
                scope.launch {
                    // On failure `loadFailed` is set, so the body replaces the listing with the
                    // error view until Retry reloads it.
                    runCatching { client.fsRename(id, rename.path, newName) }
                        .onSuccess { reloadKey++ }
                        .onFailure { loadFailed = ErrorText.of(it, "Не получилось переименовать") }
                }
            },
        )
    }

    // The target is snapshotted, so the dialog and the coroutine use a stable entry even after
    // `deleteTarget` is cleared on confirm.
    val deleteTgt = deleteTarget
    if (deleteTgt != null) {
        // The wording switches on `isDir`, and folder deletion is described as removing all
        // contents.
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { AppText(if (deleteTgt.isDir) "Удалить папку?" else "Удалить файл?") },
            text = {
                val suffix = if (deleteTgt.isDir) {
                    "» будет удалена со всем содержимым. Это нельзя отменить."
                } else {
                    "» будет удалён. Это нельзя отменить."
                }
                AppText("«${deleteTgt.name}$suffix")
            },
            confirmButton = {
                TextButton(onClick = {
                    val id = machineId ?: return@TextButton
                    deleteTarget = null
                    scope.launch {
                        // The dialog is closed before the call starts. Success re-lists; failure
                        // surfaces through the same error view as a failed load.
                        runCatching { client.fsDelete(id, deleteTgt.path) }
                            .onSuccess { reloadKey++ }
                            .onFailure { loadFailed = ErrorText.of(it, "Не удалось удалить") }
                    }
                }) { AppText("Удалить") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { AppText("Отмена") } },
        )
    }

    // Новый файл или папка: сперва имя, потом создание; новый файл сразу открывается в редакторе.
    val ask = askName
    // One dialog serves both the folder and the file kind of `NameAsk`; `ask` picks the title, the
    // icon and which client call runs.
    if (ask != null) {
        // Taken names come from the full listing, so hidden entries count as taken even while they
        // are not shown.
        val taken = all.map { it.name }.toSet()
        // No initial name is passed, so the field starts empty.
        NameDialog(
            ask = ask,
            taken = taken,
            onDismiss = { askName = null },
            onConfirm = { name ->
                val id = machineId ?: return@NameDialog
                val dir = here ?: return@NameDialog
                val full = "$dir/$name"
                askName = null
                scope.launch {
                    runCatching {
                        // A new file is created by writing empty text to `dir/name`. Example:
                        // `/home/u` plus `notes.md` becomes `/home/u/notes.md`.
                        if (ask == NameAsk.Folder) client.fsMkdir(id, full) else client.fsWriteText(id, full, "")
                    }
                        .onSuccess {
                            // After a file is created the listing is reloaded and the same path is
                            // opened in the editor straight away; a new folder is only listed.
                            reloadKey++
                            if (ask == NameAsk.File) textTarget = full
                        }
                        .onFailure {
                            // The error text is built from the failure, with a fallback message
                            // per kind.
                            loadFailed = ErrorText.of(
                                it,
                                if (ask == NameAsk.Folder) "Не получилось создать папку" else "Не получилось создать файл",
                            )
                        }
                }
            },
        )
    }
}

/**
 * Диалог ввода имени: новый файл, новая папка или переименование.
 *   - rename: предзаполнен исходным именем, выделено имя до расширения;
 *   - file: иконка по расширению;
 *   - [taken] — уже занятые имена: при совпадении кнопка гаснет и под полем
 *     появляется подсказка.
 */
@Composable
fun NameDialog(
    ask: NameAsk,
    taken: Set<String>,
    initialName: String = "",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // On rename, the selection covers the name up to its last dot. `report.final.txt` selects
    // `report.final`. For `.bashrc` (dot at index 0) and `Makefile` (no dot), the whole name is
    // selected.
    val initial = if (ask == NameAsk.Rename) {
        TextFieldValue(initialName, TextRange(0, initialName.lastIndexOf('.').let { if (it > 0) it else initialName.length }))
    } else {
        TextFieldValue("")
    }

    // `initial` is used only on first composition. The dialog leaves composition when its caller
    // clears the target, so each opening starts from fresh state.
    var name by remember { mutableStateOf(initial) }
    // The check uses the trimmed text, and blank text never collides. Example: ` b.txt ` against
    // {`b.txt`} is a collision.
    val collision = name.text.isNotBlank() && name.text.trim() in taken

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText(ask.title) },
        text = {
            // Кроме красной рамки — явная подсказка под полем.
            Column {
                // The field is single-line, so a name cannot contain a line break.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    isError = collision,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrectEnabled = true,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { if (name.text.isNotBlank() && !collision) onConfirm(name.text.trim()) },
                    ),
                    label = { AppText("Имя") },
                    leadingIcon = { AppText(Folders.nameIcon(ask, name.text)) },
                )
                // The hint appears only with a collision; a blank name just disables the button
                // without a message.
                if (collision) {
                    AppText(
                        "Такое имя уже есть",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.text.isNotBlank() && !collision,
                onClick = { onConfirm(name.text.trim()) },
            ) { AppText(if (ask == NameAsk.Rename) "Переименовать" else "Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { AppText("Отмена") } },
    )
}

// ─── Строки ─────────────────────────────────────────────────────────

@Composable
private fun Crumbs(
    path: String?,
    homeDir: String?,
    modifier: Modifier = Modifier,
    onOpen: (String) -> Unit,
) {
    // Draws nothing until a path exists. Each crumb pair uses `first` as the label and `second` as
    // the path passed to `onOpen`.
    val crumbs = path?.let { Folders.crumbs(it, homeDir) } ?: return
    // The scroll state is remembered across paths; the effect below only moves it.
    val scroll = rememberScrollState()
    // Новый путь — прокрутка к концу, к текущей папке.
    LaunchedEffect(path) { scroll.scrollTo(scroll.maxValue) }
    Row(
        modifier = modifier.horizontalScroll(scroll),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chevron is drawn before every crumb except the first.
        crumbs.forEachIndexed { i, c ->
            if (i > 0) {
                Icon(
                    Icons.Filled.ChevronRight, null,
                    Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            AppText(
                text = c.first,
                style = MaterialTheme.typography.labelLarge,
                // Кликабельны только крошки выше текущей.
                color = if (i < crumbs.lastIndex)
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .let { m -> if (i < crumbs.lastIndex) m.clickable { onOpen(c.second) } else m }
                    .padding(horizontal = 8.dp, vertical = 14.dp),
            )
        }
    }
}

/**
 * Fills the available box and centres a muted message; it is used for the "no machines" and "empty
 * folder" states.
 */
@Composable
private fun Hint(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppText(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
