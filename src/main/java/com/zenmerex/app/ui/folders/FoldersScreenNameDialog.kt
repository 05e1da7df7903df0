/*
 * Helpers and a name dialog for a folder-browsing screen. The rename, delete and create handlers
 * each read the shared `root` state, clear the dialog state that opened them, and then launch the
 * given suspend action in the caller's scope with the root captured at that moment. `NameDialog`
 * trims its input on every recomposition and checks it against `Folders.validName` and the sibling
 * names. It passes only the trimmed text to `onDone`.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Блок чатов стоит до или после списка файлов — в зависимости от [chatsLast].
private fun LazyListScope.folderListContent(
    chatsLast: Boolean,
    entries: List<HappierClient.FsEntry>,
    chats: @Composable () -> Unit,
    row: @Composable LazyItemScope.(Int, HappierClient.FsEntry) -> Unit,
) {
    // Only one of the two "chats" branches runs, so the key stays unique in the list.
    if (!chatsLast) {
        item(key = "chats") { chats() }
    }
    // The gap is always emitted. With chatsLast it sits at the top, above the files.
    item(key = "files-gap") { Spacer(Modifier.height(8.dp)) }
    // Entry paths share a key space with "chats" and "files-gap", and Compose rejects duplicate
    // keys. Paths must therefore be unique and must not equal those two strings.
    itemsIndexed(entries, key = { _, e -> e.path }) { index, e -> row(index, e) }
    if (chatsLast) {
        item(key = "chats") { chats() }
    }
}

private fun confirmPick(
    onPick: (String, String) -> Unit,
    choice: String,
    pickerOpen: MutableState<Boolean>,
    root: MutableState<String?>,
) {
    // The picker is hidden before `onPick` runs. Callers must confirm only while `root` is set,
    // because a null root throws on the next line after the picker has already closed.
    pickerOpen.value = false
    onPick(root.value!!, choice)
}

// Если имя не изменилось, переименование не запускается.
private fun renameDone(
    entry: HappierClient.FsEntry,
    scope: CoroutineScope,
    root: MutableState<String?>,
    renameTarget: MutableState<HappierClient.FsEntry?>,
    name: String,
    rename: suspend CoroutineScope.(root: String, entry: HappierClient.FsEntry, name: String) -> Unit,
) {
    // With no root, `renameTarget` is left set, so the rename dialog stays open.
    val rootValue = root.value ?: return
    renameTarget.value = null
    // The target is cleared first, so confirming an unchanged name closes the dialog without any
    // work.
    if (name == entry.name) return
    scope.launch { rename(rootValue, entry, name) }
}

private fun deleteConfirmed(
    scope: CoroutineScope,
    root: MutableState<String?>,
    deleteTarget: MutableState<HappierClient.FsEntry?>,
    entry: HappierClient.FsEntry,
    delete: suspend CoroutineScope.(root: String, entry: HappierClient.FsEntry) -> Unit,
) {
    // Unlike rename and create, the target here is cleared even when root is null. The delete is
    // then skipped without notice.
    val rootValue = root.value
    deleteTarget.value = null
    if (rootValue != null) {
        scope.launch { delete(rootValue, entry) }
    }
}

// Имя нового элемента присоединяется к [dir] через [RemotePath.join].
private fun createDone(
    dir: String?,
    scope: CoroutineScope,
    root: MutableState<String?>,
    askState: MutableState<NameAsk?>,
    ask: NameAsk,
    name: String,
    create: suspend CoroutineScope.(ask: NameAsk, root: String, target: String, name: String) -> Unit,
) {
    // If either root or dir is null, `askState` stays set and the dialog remains open.
    val rootValue = root.value ?: return
    if (dir == null) return
    // `create` receives both the joined target path and the bare name.
    val target = RemotePath.join(dir, name)
    askState.value = null
    scope.launch { create(ask, rootValue, target, name) }
}

@Composable
private fun nameTitle(ask: NameAsk): String = ask.title

@Composable
private fun nameText(text: MutableState<String>): String = text.value

@Composable
private fun nameDialogTitle(ask: NameAsk) {
    AppText(nameTitle(ask))
}

@Composable
private fun nameDialogBody(errorText: String?, ask: NameAsk, text: MutableState<String>) {
    Column {
        AppTextField(
            nameText(text),
            { text.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { AppText("Имя") },
            isError = errorText != null,
            singleLine = true,
        )
        // The editor hint appears only when creating a file.
        if (ask == NameAsk.File) {
            AppText(
                "Файлы .md и .txt откроются в редакторе",
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (errorText != null) {
            AppText(
                errorText,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun nameDialogConfirm(onDone: () -> Unit, errorText: String?) {
    // Confirm stays disabled while any validation error is shown.
    TextButton(onClick = onDone, enabled = errorText == null) { AppText("Готово") }
}

@Composable
private fun nameDialogDismiss(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { AppText("Отмена") }
}

@Composable
private fun NameDialog(
    ask: NameAsk,
    siblings: Set<String>,
    initial: String = ask.initial,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // `remember` has no keys, so `initial` is read only on first composition. Later changes to it
    // are ignored while the dialog stays in composition.
    val text = remember { mutableStateOf(initial) }
    val trimmed = text.value.trim()
    // The checks run in order. For input " notes " the trimmed value is "notes". If it passes
    // `validName` and siblings contains "notes", the error is "Такое имя уже есть".
    val error = when {
        !Folders.validName(trimmed) -> "Имя без «/»"
        trimmed in siblings -> "Такое имя уже есть"
        else -> null
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { nameDialogConfirm(onDone = { onDone(trimmed) }, errorText = error) },
        dismissButton = { nameDialogDismiss(onDismiss = onDismiss) },
        title = { nameDialogTitle(ask = ask) },
        text = {
            nameDialogBody(
                errorText = error,
                ask = ask,
                text = text,
            )
        },
    )
}
