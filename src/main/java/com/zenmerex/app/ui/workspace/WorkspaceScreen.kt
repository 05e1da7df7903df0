/*
 * Shows a remote folder as three tabs (files, git changes and a shell) or, once something is
 * opened, as a read-only list of lines. Loading runs in produceState blocks keyed on the state
 * they read: the browsed path, the `round` counter and the open `viewer`. Each load wraps its
 * result in a Result, so a failure becomes a message instead of a crash. `viewer` decides the
 * layout. While it is set, the back arrow, the system back gesture and the title all refer to it.
 * `quoted` protects file paths put into the git diff commands.
 */
package com.zenmerex.app.ui.workspace

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.MonoStyle
import kotlinx.coroutines.launch

/** git's letter for a change [kind]. */
internal fun kindLabel(kind: String): String = when (kind) {
    "added" -> "A"
    "deleted" -> "D"
    "renamed" -> "R"
    "untracked" -> "?"
    else -> "M"
}

/**
 * Wraps [s] in single quotes and turns each inner quote into '\'' (close, escaped quote, reopen),
 * so a shell reads it as one word. For example, a'b becomes 'a'\''b'.
 */
private fun quoted(s: String) = "'" + s.replace("'", "'\\''") + "'"

/**
 * A chat's folder [root] on its computer [machineId]: its files (a folder opens, a file shows its lines), its git
 * changes (a change shows its diff) and a shell running commands in the folder shown. [onMention] puts a path in the message.
 */
@Composable
fun WorkspaceScreen(client: HappierClient, machineId: String, root: String, onBack: () -> Unit, onMention: ((String) -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    val extra = LocalExtraColors.current
    var tab by remember { mutableIntStateOf(0) }
    // Has no value of its own: increasing it restarts both the files and the changes loaders,
    // which is how refresh works.
    var round by remember { mutableIntStateOf(0) }
    var viewer by remember { mutableStateOf<Viewer?>(null) }
    // Keyed on root, so opening another folder starts back at its top with an empty shell history.
    // The selected tab and the typed command carry over.
    val path = remember(root) { mutableStateOf(root) }
    val runs = remember(root) { mutableStateListOf<ShellRun>() }
    var command by remember { mutableStateOf("") }
    // Reloads when the path or round changes. Folders sort first because false orders before true,
    // then names sort case-insensitively. The value is null until the first answer arrives.
    val files by produceState<Result<List<HappierClient.FsEntry>>?>(null, path.value, round) {
        value = runCatching { client.fsList(machineId, path.value).sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() })) }
    }
    // Keyed only on round: git changes are always read for root, whichever subfolder the Files tab
    // shows.
    val changes by produceState<Result<List<HappierClient.ScmEntry>>?>(null, round) {
        value = runCatching { client.scmChanges(machineId, root) }
    }
    val shown = viewer
    val lines by produceState<List<String>?>(null, shown) {
        // Cleared first, so the previous viewer's lines don't stay on screen while the new ones
        // load.
        value = null
        value = when (shown) {
            is Viewer.File -> runCatching { client.fsRead(machineId, shown.path).decodeToString() }
            is Viewer.Diff -> runCatching { shown.load() }
            null -> null
        }?.getOrElse { ErrorText.of(it, "Не открылось") }?.lines()
    }
    // Enabled only while a viewer is open, so back closes the viewer before it can leave the
    // screen.
    BackHandler(shown != null) { viewer = null }
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ if (shown != null) viewer = null else onBack() }, content = WorkspaceScreenSingletons.navBack)
            val title = when (shown) { is Viewer.File -> shown.path.substringAfterLast('/'); is Viewer.Diff -> shown.title; null -> root.substringAfterLast('/') }
            AppText(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1)
            if (shown is Viewer.File) {
                IconButton({ clipboard.setText(AnnotatedString(shown.path)) }, content = WorkspaceScreenSingletons.copy)
                onMention?.let { IconButton({ it(shown.path) }, content = WorkspaceScreenSingletons.mention) }
            }
            if (shown == null) IconButton({ round++ }, content = WorkspaceScreenSingletons.refresh)
        }
        if (shown != null) {
            // Empty while loading, so the list simply has no rows yet.
            val all = lines.orEmpty()
            val diff = shown is Viewer.Diff
            LazyColumn(Modifier.fillMaxSize()) {
                items(all.size) { i ->
                    CodeLineItem(all, { l ->
                        when {
                            !diff -> null
                            // Marks added and removed lines but skips the "+++" and "---" file
                            // headers. Each match gives its colour at 15% alpha together with the
                            // full colour.
                            l.startsWith("+") && !l.startsWith("+++") -> extra.success.copy(alpha = 0.15f) to extra.success
                            l.startsWith("-") && !l.startsWith("---") -> extra.danger.copy(alpha = 0.15f) to extra.danger
                            else -> null
                        }
                    }, true, !diff, all.size.toString().length)(this, i)
                }
            }
        } else {
            TabRow(tab) {
                listOf("Файлы", "Изменения", "Терминал").forEachIndexed { i, t -> Tab(tab == i, { tab = i }, text = { AppText(t) }) }
            }
            when (tab) {
                0 -> {
                    // Shown only below root. The arrow cuts the last segment, for example root/a/b
                    // becomes root/a. The label shows the path relative to root.
                    if (path.value != root) Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton({ path.value = path.value.substringBeforeLast('/') }, content = WorkspaceScreenSingletons.upward)
                        AppText(path.value.removePrefix(root).trimStart('/'), style = MonoStyle)
                    }
                    val list = files?.getOrNull().orEmpty()
                    files?.exceptionOrNull()?.let { AppText(ErrorText.of(it, "Папка недоступна"), Modifier.padding(16.dp)) }
                    // The second argument of the open callback is ignored: any opened entry
                    // becomes a file viewer for path p.
                    val item = FilesTabItem(list, path) { p, _ -> viewer = Viewer.File(p) }
                    LazyColumn(Modifier.fillMaxSize()) { items(list.size, key = { list[it].path }) { item(this, it) } }
                }
                1 -> {
                    val list = changes?.getOrNull().orEmpty()
                    changes?.exceptionOrNull()?.let { AppText(ErrorText.of(it, "Нет git-репозитория"), Modifier.padding(16.dp)) }
                    // Shown only after a successful empty answer, not while loading or after an
                    // error.
                    if (changes?.isSuccess == true && list.isEmpty()) AppText("Изменений нет", Modifier.padding(16.dp))
                    val item = ChangesTabItemContent(list, { e ->
                        val untracked = e.kind == "untracked"
                        // The diff command runs only when the viewer's lines load. An untracked
                        // file has no HEAD version, so it is compared with /dev/null and every
                        // line shows as added. Other files are compared against HEAD.
                        viewer = Viewer.Diff(e.path) {
                            client.runShell(machineId, root, if (untracked) "git diff --no-index -- /dev/null ${quoted(e.path)}" else "git diff HEAD -- ${quoted(e.path)}").stdout
                        }
                    }, extra)
                    LazyColumn(Modifier.fillMaxSize()) { items(list.size, key = { list[it].path }) { item(this, it) } }
                }
                else -> {
                    fun run() {
                        // Blank input is ignored. The field clears at once, before the command
                        // answers.
                        val c = command.trim().takeIf { it.isNotEmpty() } ?: return
                        command = ""
                        scope.launch {
                            // Results are appended in the order commands finish, which can differ
                            // from the order they were sent. A command runs in the folder the
                            // Files tab shows when its coroutine starts.
                            runs += runCatching { client.runShell(machineId, path.value, c) }
                                .fold({ ShellRun(c, it, null) }, { ShellRun(c, null, ErrorText.of(it, "Команда не выполнилась")) })
                        }
                    }
                    LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)) {
                        items(runs.size) { i ->
                            val r = runs[i]
                            Column {
                                AppText("$ ${r.command}", style = MonoStyle, color = MaterialTheme.colorScheme.primary)
                                r.result?.stdout?.takeIf { it.isNotEmpty() }?.let { AppText(it.trimEnd(), style = MonoStyle) }
                                // A failed call's message takes precedence over stderr. Blank
                                // stderr is hidden, and so is an exit code of 0.
                                val err = r.error ?: r.result?.stderr?.takeIf { it.isNotBlank() }
                                err?.let { AppText(it.trimEnd(), style = MonoStyle, color = extra.danger) }
                                r.result?.exitCode?.takeIf { it != 0 }?.let { AppText("код $it", style = MonoStyle, color = Color.Gray) }
                            }
                        }
                    }
                    // The keyboard's Send action runs the command.
                    OutlinedTextField(
                        command, { command = it }, Modifier.fillMaxWidth().padding(8.dp), singleLine = true, textStyle = MonoStyle,
                        placeholder = WorkspaceScreenSingletons.placeholder,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send), keyboardActions = KeyboardActions(onSend = { run() }),
                    )
                }
            }
        }
    }
}
