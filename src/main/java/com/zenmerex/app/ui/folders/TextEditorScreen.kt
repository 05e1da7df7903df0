/*
 * Loads one remote file through the client, edits it as a TextFieldValue, and writes it back with
 * the hash of the last known host version so that a change made on the host in the meantime opens
 * a conflict dialog instead of being silently replaced. The original text and hash are set
 * together on each successful load or save, and the dirty flag compares the current text against
 * that original. Closing, whether by the back button or by the system back gesture, goes through a
 * guard that asks before unsaved edits are lost. Markdown files also get a preview toggle, a
 * formatting toolbar, markup styling and Ctrl/Cmd shortcuts; other files are edited as monospace
 * text.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.FormattingHost
import com.zenmerex.app.ui.chat.FormattingToolbar
import com.zenmerex.app.ui.chat.MarkdownVisualTransformation
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppBasicTextField
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.theme.MonoStyle
import java.security.MessageDigest
import kotlinx.coroutines.launch

/**
 * Lowercase hex SHA-256 of the given bytes, two characters per byte, so the 32-byte digest always
 * becomes 64 characters (byte 10 gives "0a"); used for both read and written content so the next
 * save can send it as expectedHash.
 */
private fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

/** Full-screen text editor: markdown with preview/edit + formatting; others as wrapping monospace text. Real
 *  cursor/selection (TextFieldValue), optimistic-concurrency save, conflict + dirty-discard guards. */
@Composable
fun TextEditorScreen(client: HappierClient, machineId: String, path: String, onClose: () -> Unit) {
    // Text after the last slash, or the whole path if it has none: "docs/a.md" gives "a.md".
    val name = path.substringAfterLast('/')
    val isMd = Folders.isMarkdown(name)
    val scope = rememberCoroutineScope()

    // Null until the first read succeeds and again while the file is being reloaded; the loading
    // spinner and the layout below depend on it.
    var content by remember { mutableStateOf<TextFieldValue?>(null) }
    // Text as of the last load or successful save; the dirty check and the title marker compare
    // against it.
    var original by remember { mutableStateOf("") }
    var hash by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf(false) }
    var conflict by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    // Bumping this counter re-keys the load effect, which forces a fresh read of the same path.
    var reload by remember { mutableStateOf(0) }

    // False while nothing is loaded. Only the text is compared, so moving the cursor or changing
    // the selection never marks the file dirty.
    val dirty = content?.text != null && content!!.text != original

    // Runs again whenever the path or the reload counter changes. On failure, content keeps its
    // previous value, so an initial failure shows the error alone with no spinner.
    LaunchedEffect(path, reload) {
        runCatching { client.fsRead(machineId, path) }
            .onSuccess {
                val text = it.decodeToString()
                // The hash is taken over the raw bytes as read, not over the decoded text.
                original = text; hash = sha256(it); content = TextFieldValue(text); error = null
                // Non-blank markdown opens in preview; an empty markdown file opens straight into
                // the editor.
                preview = isMd && text.isNotBlank()
            }
            .onFailure { error = ErrorText.of(it, "Файл недоступен") }
    }

    // Saves the text snapshot taken at call time. Because original is set to that snapshot, any
    // typing done during the write leaves the file dirty. With overwrite, no expected hash is
    // sent. The then callback runs only after a successful write.
    fun save(overwrite: Boolean = false, then: () -> Unit = {}) {
        val c = content ?: return
        saving = true
        scope.launch {
            runCatching {
                client.fsWrite(
                    machineId, path, c.text.encodeToByteArray(),
                    expectedHash = if (overwrite) null else hash,
                )
            }
                .onSuccess { original = c.text; hash = sha256(c.text.encodeToByteArray()); error = null; saving = false; then() }
                .onFailure {
                    saving = false
                    // A host-side change opens the conflict dialog and leaves the error line
                    // untouched; every other failure becomes an error message.
                    if (it is HappierClient.FileChangedException) conflict = true
                    else error = "Не сохранено: " + ErrorText.of(it)
                }
        }
    }

    // Unsaved edits open the discard dialog; a clean file closes at once.
    fun requestClose() { if (dirty) confirmDiscard = true else onClose() }
    // Back navigation takes the same guarded path as the toolbar arrow.
    BackHandler { requestClose() }

    val toolbarController = remember { FormattingToolbar() }
    val mdColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    val primary = MaterialTheme.colorScheme.primary
    // Keyed on the colours so that a theme change rebuilds the markdown styling; non-markdown
    // files use no transformation.
    val visualTransformation = remember(isMd, mdColor, primary) {
        if (isMd) MarkdownVisualTransformation(mdColor, primary) else VisualTransformation.None
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding(),
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = ::requestClose) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
                Column(Modifier.weight(1f)) {
                    AppText(name + if (dirty) " •" else "", style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Shows the parent folder, or the full path when there is no parent.
                    AppText(RemotePath.parent(path) ?: path, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (isMd && content != null) {
                    IconButton(onClick = { preview = !preview }) {
                        Icon(
                            if (preview) Icons.Outlined.Edit else Icons.Outlined.Visibility,
                            if (preview) "Править" else "Просмотр",
                        )
                    }
                }
                // The spinner replaces the save button during a write, so a second save cannot be
                // started until the first one finishes; the button stays disabled while the file
                // is clean.
                if (saving) CircularProgressIndicator(modifier = Modifier.padding(12.dp).padding(end = 4.dp), strokeWidth = 2.dp)
                else IconButton(onClick = { save() }, enabled = dirty) { Icon(Icons.Outlined.Save, null) }
            }
            HorizontalDivider()

            error?.let { AppText(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium) }

            val c = content
            // Three states: still loading (spinner), load failed (only the error above), or loaded
            // (preview or editor).
            if (c == null && error == null) {
                Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            } else if (c != null) {
                if (preview) {
                    SelectionContainer {
                        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                            ChatMarkdown(c.text, chatMarkdownColors())
                        }
                    }
                } else {
                    // Toolbar formatting is active only for markdown. Each format transform is
                    // applied to the current content at the moment it runs, not to the snapshot c.
                    FormattingHost(
                        toolbar = toolbarController,
                        enabled = isMd,
                        formatting = isMd,
                        onFormat = { t -> content?.let { content = t(it) } },
                    ) {
                        AppBasicTextField(
                            value = c,
                            onValueChange = { content = it },
                            textStyle = (if (isMd) MaterialTheme.typography.bodyLarge else MonoStyle)
                                .copy(color = MaterialTheme.colorScheme.onSurface),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            visualTransformation = visualTransformation,
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                            modifier = Modifier.fillMaxSize().padding(16.dp)
                                .onPreviewKeyEvent(remember(isMd) { editorKeyHandler(isMd, { content }, { content = it }) }),
                        )
                    }
                }
            }
        }
    }

    // Remote changed since you opened it.
    if (conflict) AlertDialog(
        onDismissRequest = { conflict = false },
        title = { AppText("Файл изменён") },
        text = { AppText("Его изменили на хосте после открытия. Перезагрузить актуальную версию (несохранённое будет потеряно) или перезаписать её вашей?") },
        confirmButton = { TextButton(onClick = { conflict = false; save(overwrite = true) }) { AppText("Перезаписать") } },
        dismissButton = { TextButton(onClick = { conflict = false; content = null; reload++ }) { AppText("Перезагрузить") } },
    )

    // Leaving with unsaved changes.
    if (confirmDiscard) AlertDialog(
        onDismissRequest = { confirmDiscard = false },
        title = { AppText("Несохранённые изменения") },
        confirmButton = { TextButton(onClick = { confirmDiscard = false; save { onClose() } }) { AppText("Сохранить") } },
        dismissButton = { TextButton(onClick = { confirmDiscard = false }) { AppText("Отмена") } },
        neutralButton = { TextButton(onClick = { confirmDiscard = false; onClose() }) { AppText("Отбросить") } },
    )
}

// Markdown shortcuts: Ctrl/Cmd+B and Ctrl/Cmd+I wrap the selection.
private fun editorKeyHandler(
    isMarkdown: Boolean,
    value: () -> TextFieldValue?,
    onChange: (TextFieldValue) -> Unit,
): (KeyEvent) -> Boolean = handler@{ event ->
    if (!isMarkdown || event.type != KeyEventType.KeyDown) return@handler false
    // Either Ctrl or Meta (Cmd) counts, so the same shortcuts work on both keyboard layouts.
    if (!(event.isCtrlPressed || event.isMetaPressed)) return@handler false
    when (event.key) {
        // The key event is consumed even when no content is loaded, so the keystroke never reaches
        // the text field as input. The opening and closing markers and the placeholder text are
        // handed to wrapSelection.
        Key.B -> { value()?.let { onChange(wrapSelection(it, "**", "**", "жирный")) }; true }
        Key.I -> { value()?.let { onChange(wrapSelection(it, "*", "*", "текст")) }; true }
        else -> false
    }
}
