/*
 * Shows one saved plan file full screen: rememberNoteFile downloads its local copy through
 * NoteFiles, and NoteFilePage picks a viewer from the file's kind (PDF pages, an in-app HTML
 * frame, rendered markdown, or an open-or-save panel for anything else). The load's file, progress
 * and error drive the body: an error state with retry, a progress bar while loading, then the
 * viewer. The header and its overflow menu hand move, rename and delete to NoteFileActions.
 * Opening, sharing and browser hand-offs go through FileActions or the browser helper. Their
 * failures land in one shared notice state that clears itself.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.BarButtons
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.cardShadow
import com.zenmerex.app.ui.common.pillShape
import com.zenmerex.app.ui.common.rememberOpenInBrowser
import com.zenmerex.app.ui.common.rememberHtmlPage
import com.zenmerex.app.ui.files.FileActions
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.OtherFile
import com.zenmerex.app.ui.files.PdfPages
import com.zenmerex.app.ui.files.rememberFileActions
import com.zenmerex.app.ui.plans.LocalPlanAuthors

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Loads a plan-file attachment's local copy via [NoteFiles], tracking download
 * progress and a load error. Returns the file, the progress and the error
 * message; the message is set when the item has no file or loading fails.
 */
@Composable
fun rememberNoteFile(
    client: HappierClient,
    item: PlanItem,
    root: File,
    attempt: Int = 0,
): Triple<File?, Float, String?> {
    // With no file reference there is nothing to download, so a fixed error triple is returned and
    // no load effect is started.
    val ref = item.file ?: return Triple(null, 0f, "У файла нет содержимого")
    // These three states are keyed on the blob, so switching to another blob starts from an empty
    // file, zero progress and no error. A retry keeps the same keys, so it reuses these states.
    var file by remember(ref.blob) { mutableStateOf<File?>(null) }
    var progress by remember(ref.blob) { mutableFloatStateOf(0f) }
    var error by remember(ref.blob) { mutableStateOf<String?>(null) }
    // Reruns when the blob changes or when attempt is bumped by the page's retry. Clearing the
    // error first lets the page fall back to its loading view while the next try runs.
    LaunchedEffect(ref.blob, attempt) {
        error = null
        try {
            // The callback only moves progress when the total is known: done 512 of total 2048
            // gives 0.25. A total of zero or less leaves progress at its last value, which stays 0
            // on a first load and keeps the progress bar indeterminate.
            file = NoteFiles.open(client, ref, root) { done, total ->
                if (total > 0) progress = done.toFloat() / total
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation uses this exception type on the JVM, so it is rethrown to let
            // a key change or leaving the screen cancel the load without showing an error.
            throw e
        } catch (e: Exception) {
            // Any other failure leaves file as it was and becomes the shown message through
            // ErrorText.
            error = ErrorText.of(e, "Файл не открылся")
        }
    }
    // The order is file, progress, error; NoteFilePage destructures it in that order.
    return Triple(file, progress, error)
}

/**
 * Full-screen reader for a saved plan file — a PDF, an HTML page, a markdown
 * note, or any other file, which can be handed to another app.
 *
 * Opaque and self-padded for the status bar. The top bar shows the title with
 * the type, size and author, an open-in-browser pill for HTML pages or a share
 * button for other shareable files, and a **⋮** overflow with move, rename,
 * open in another app, and delete.
 */
@Composable
fun NoteFilePage(
    client: HappierClient,
    item: PlanItem,
    root: File,
    actions: NoteFileActions,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Bumped by the error state's "Retry" to load the file again.
    var attempt by remember { mutableIntStateOf(0) }
    // Passing attempt into rememberNoteFile is what makes the retry button start a new download.
    val ref = item.file
    val (file, progress, error) = rememberNoteFile(client, item, root, attempt)

    // With no file reference the kind falls back to Other.
    val kind = ref?.let(NoteFiles::kindOf) ?: NoteFiles.Kind.Other

    // File-open actions (share / another app) and a short notice when one fails.
    val notice = remember { mutableStateOf<String?>(null) }
    // Whether the ⋮ dropdown is open; every menu item sets it back to false before acting.
    var overflow by remember { mutableStateOf(false) }
    // Rebuilt only when the local path or the title changes. It is null until the file has loaded,
    // so fileActions below is null too and every action that uses them waits for the load.
    val target = remember(file?.path, item.title) {
        file?.let { FileTarget.local(it, name = item.title, mimeType = ref?.mime) }
    }
    // Failures reported by the file actions are routed into the same notice line as this page's
    // own messages.
    val fileActions = target?.let { rememberFileActions(it, onCancel = {}, onKept = { _, _ -> }, onNotice = { said -> notice.value = said }) }
    // Opens an HTML page in a system browser.
    val openInBrowser = rememberOpenInBrowser()

    // Who created the item — shown next to its type and size.
    val authors = LocalPlanAuthors.current
    // The author comes from the item's creator, looked up in the plan authors provided through
    // composition.
    val author = authors.of(PlanTime.creator(item)).name
    // Type · size · author in the header. An HTML page also runs without the
    // network or scripts, which is worth saying plainly.
    val subtitle = listOfNotNull(
        ref?.let(NoteFiles::typeWord),
        ref?.let { formatBytes(it.size) },
        author,
        if (kind == NoteFiles.Kind.Html) "без сети и скриптов" else null,
    ).joinToString(" · ")

    // Opaque, and self-padded for the status bar.
    Column(
        modifier = modifier.background(MaterialTheme.colorScheme.background).statusBarsPadding(),
    ) {
        // Top bar: back button, title and subtitle, then the file actions.
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(
                        start = if (onBack != null) 12.dp else 20.dp,
                        end = 12.dp,
                        top = 6.dp,
                        bottom = 4.dp,
                    ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a back callback there is no back button, and the row's start padding grows
            // from 12 to 20 dp instead.
            if (onBack != null) {
                CircleButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", onBack)
                Spacer(Modifier.width(12.dp))
            }
            // The weight lets the title column take the width left over by the buttons, so long
            // titles ellipsize rather than push the buttons off screen.
            Column(modifier = Modifier.weight(1f)) {
                AppText(
                    item.title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                AppText(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            BarButtons {
                // HTML pages get an open-in-browser pill; other files a share
                // button when they can be shared.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The browser pill is disabled until the file has loaded. The click still
                    // checks file, and openInBrowser returning false means no browser took it,
                    // which is reported in the notice.
                    if (kind == NoteFiles.Kind.Html) {
                        PillButton(
                            "В браузере",
                            onClick = {
                                if (file != null && !openInBrowser(file)) {
                                    notice.value = "Нет браузера, чтобы открыть страницу"
                                }
                            },
                            enabled = file != null,
                            icon = Icons.AutoMirrored.Outlined.OpenInNew,
                            size = ButtonSize.Small,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = cardColor(),
                                contentColor = MaterialTheme.colorScheme.onSurface,
                            ),
                            modifier = Modifier.cardShadow(pillShape),
                        )
                    } else if (fileActions?.canShare == true) {
                        // Shown only for non-HTML files whose file actions say they can share,
                        // which needs the loaded file that fileActions is built from.
                        CircleButton(
                            Icons.Outlined.Share,
                            "Поделиться",
                            onClick = { file?.let(fileActions::share) },
                            enabled = file != null,
                        )
                    }
                    // The Box anchors the dropdown to the ⋮ button so the menu opens at its
                    // position.
                    Box(contentAlignment = Alignment.TopStart) {
                        CircleButton(
                            Icons.Outlined.MoreVert,
                            "Действия с файлом",
                            onClick = { overflow = true },
                        )
                        DropdownMenu(expanded = overflow, onDismissRequest = { overflow = false }) {
                            // Move, rename and delete have no enabled flag, so they are offered
                            // even while the file is still loading or failed; they act on the plan
                            // item, not the local copy.
                            DropdownMenuItem(
                                text = { Text("Переместить...") },
                                leadingIcon = { Icon(Icons.Outlined.DriveFileMove, null) },
                                onClick = {
                                    overflow = false
                                    actions.move(item)
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Переименовать") },
                                leadingIcon = { Icon(Icons.Outlined.DriveFileRenameOutline, null) },
                                onClick = {
                                    overflow = false
                                    actions.rename(item)
                                },
                            )
                            // Disabled until load. A missing fileActions and a false result from
                            // open both give the same no-app notice as openElsewhere.
                            DropdownMenuItem(
                                text = { Text("Открыть в...") },
                                leadingIcon = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, null) },
                                enabled = file != null,
                                onClick = {
                                    overflow = false
                                    if (file != null) {
                                        if (fileActions?.open(file) != true) {
                                            notice.value = "Нет приложения для этого файла"
                                        }
                                    }
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Удалить") },
                                leadingIcon = {
                                    Icon(
                                        Icons.Outlined.DeleteOutline,
                                        null,
                                        tint = MaterialTheme.colorScheme.error,
                                    )
                                },
                                onClick = {
                                    overflow = false
                                    actions.remove(item)
                                },
                            )
                        }
                    }
                }
            }
        }

        // The notice: a line under the bar that clears itself after four seconds.
        notice.value?.let { text ->
            LaunchedEffect(text) {
                // The effect is keyed on the text, so a different message restarts the four-second
                // timer. Setting the same text again while it is shown does not restart it.
                delay(4000L)
                notice.value = null
            }
            AppText(
                text,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Takes all height left under the bar and the notice, and centers the error and loading
        // states in it.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Branch order matters: an error wins over everything, a null file means still
            // loading, and only a loaded file reaches a viewer chosen by kind.
            when {
                // Retry bumps attempt, which reruns the load effect in rememberNoteFile with the
                // error cleared.
                error != null ->
                    EmptyState(
                        icon = Icons.Outlined.CloudOff,
                        title = "Файл не открылся",
                        subtitle = error,
                        actionLabel = "Повторить",
                        onAction = { attempt++ },
                        modifier = Modifier.padding(20.dp),
                    )
                file == null ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // A determinate bar once any progress has been reported, otherwise an
                        // indeterminate one. A download of unknown total stays indeterminate to
                        // the end.
                        if (progress > 0f) {
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier.width(200.dp),
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.width(200.dp))
                        }
                        AppText(
                            "Загружаем файл…",
                            modifier = Modifier.padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                // The PDF viewer's open action hands the file to another app, reporting in the
                // notice when none can take it.
                kind == NoteFiles.Kind.Pdf ->
                    PdfPages(file, onOpen = { openElsewhere(file, fileActions, notice) })
                kind == NoteFiles.Kind.Html ->
                    HtmlFrame(file, onBrowser = {
                        if (!openInBrowser(file)) {
                            notice.value = "Нет браузера, чтобы открыть страницу"
                        }
                    })
                kind == NoteFiles.Kind.Markdown -> MarkdownFile(file)
                // Any other file has nothing to render inside the app, so it offers
                // to open it in another app or to save it.
                target != null ->
                    OtherFile(
                        file,
                        target,
                        onOpenInApp = { openElsewhere(file, fileActions, notice) },
                        onSaveAs = { fileActions?.saveAs(file) },
                    )
            }
        }
    }
}

/**
 * Hand [file] to another app, stating why when there's none for it.
 */
private fun openElsewhere(
    file: File?,
    actions: FileActions?,
    notice: MutableState<String?>,
) {
    // Nothing happens without a local file.
    if (file == null) return
    // A null actions object counts the same as a failed open, so either shows the no-app notice.
    if (actions?.open(file) != true) {
        notice.value = "Нет приложения для этого файла"
    }
}

/**
 * Show an uploaded HTML page in an in-app web view, framed with rounded corners
 * and a hairline border. When no web view can be shown, offers the browser
 * instead.
 */
@Composable
private fun HtmlFrame(
    file: File,
    onBrowser: () -> Unit,
) {
    // A null page means no web view can be shown here, per the doc above. White is passed as the
    // page background.
    val page = rememberHtmlPage(file, background = Color.White)
    if (page == null) {
        EmptyState(
            icon = Icons.AutoMirrored.Outlined.OpenInNew,
            title = "Страница откроется в браузере",
            subtitle = "Здесь её показать нечем.",
            actionLabel = "В браузере",
            onAction = onBrowser,
            modifier = Modifier.padding(20.dp),
        )
        // Returning early keeps the frame below from being built without a page.
        return
    }
    // Clipping and the border use the same 16 dp shape, so the page's corners follow the border
    // line.
    Box(
        modifier =
            Modifier.fillMaxSize()
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp)),
    ) {
        // The web view fills the clipped, padded frame.
        page.Content(modifier = Modifier.fillMaxSize())
    }
}

/**
 * Render a markdown plan file in-app with [ChatMarkdown].
 */
@Composable
private fun MarkdownFile(file: File) {
    // Keyed on the path, so another file starts from null and is read afresh.
    val text = remember(file.path) { mutableStateOf<String?>(null) }
    LaunchedEffect(file.path) {
        // The read runs on the IO dispatcher to keep it off the main thread. Kotlin's readText
        // decodes as UTF-8 by default.
        text.value = withContext(Dispatchers.IO) { file.readText() }
    }
    // Until the read finishes this composable emits nothing, leaving the centered area empty.
    val markdown = text.value ?: return // nothing shown until the text is read
    Column(
        modifier =
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 12.dp),
    ) {
        // Rendered with the chat markdown colors and noteTypography inside a vertical scroll, so
        // long notes scroll instead of being cut off.
        ChatMarkdown(
            content = markdown,
            colors = chatMarkdownColors(),
            typography = noteTypography(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
