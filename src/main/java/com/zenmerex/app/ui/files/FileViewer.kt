package com.zenmerex.app.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.video.VideoHost
import com.zenmerex.app.ui.video.VideoSurface
import com.zenmerex.app.ui.video.toggle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [FileViewer] over one file. */
@Composable
fun FileViewer(target: FileTarget, onClose: () -> Unit) = FileViewer(listOf(target), 0, onClose = onClose)

/**
 * The full-screen viewer of [targets], opened at [start]: pictures zoom, videos play (on the engine
 * [engines] names for a target, so a minimized video comes back), PDFs show their pages, any other
 * file offers to open it elsewhere or save it. Files come through [loadFile] (target, refresh), or
 * else from the phone, the media repository or the computer ([LocalRemoteFiles]). [more] adds a
 * viewer's own menu for the shown index; [hint] is a line at the bottom.
 */
@Composable
fun FileViewer(
    targets: List<FileTarget>,
    start: Int = 0,
    engines: Map<FileTarget, String> = emptyMap(),
    loadFile: (suspend (FileTarget, Boolean) -> File)? = null,
    more: (@Composable (idx: Int, close: () -> Unit, say: (String) -> Unit) -> Unit)? = null,
    hint: String? = null,
    onClose: () -> Unit,
) {
    if (targets.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val pages = remember(targets) { targets.map { t -> ViewerPage(t.localPath?.let(::File)?.takeIf { it.isFile }) } }
    DisposableEffect(pages) {
        onDispose { pages.forEach { it.lease?.close(); it.lease = null } }
    }
    val pager = rememberPagerState(initialPage = start.coerceIn(0, targets.lastIndex)) { targets.size }
    var said by remember { mutableStateOf<String?>(null) }
    ViewerHost(onClose) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(pager, Modifier.fillMaxSize()) { index ->
                ViewerFilePage(targets[index], pages[index], engines[targets[index]], loadFile, onClose)
            }
            val shown = targets[pager.currentPage]
            Row(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, "Закрыть", tint = Color.White) }
                Column(Modifier.weight(1f)) {
                    AppText(shown.title ?: shown.name, color = Color.White, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                    shown.note?.let { AppText(it, color = Color.White.copy(alpha = 0.7f), maxLines = 1, style = MaterialTheme.typography.bodySmall) }
                }
                more?.invoke(pager.currentPage, onClose) { said = it }
            }
            Column(Modifier.align(Alignment.BottomCenter), horizontalAlignment = Alignment.CenterHorizontally) {
                (said ?: hint)?.let {
                    AppText(it, Modifier.padding(16.dp), color = Color.White.copy(alpha = 0.8f), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
                PageCounter(pager.currentPage + 1, targets.size)
            }
        }
    }
}

/** One page: fetch the file, then show it as its kind. */
@Composable
private fun ViewerFilePage(
    target: FileTarget,
    page: ViewerPage,
    engineKey: String?,
    loadFile: (suspend (FileTarget, Boolean) -> File)?,
    onClose: () -> Unit,
) {
    val files = LocalRemoteFiles.current
    LaunchedEffect(target, page.reload) {
        if (page.file != null && page.reload == 0) return@LaunchedEffect
        page.error = null
        page.missing = false
        val refresh = page.reload > 0
        try {
            page.file = if (loadFile != null) {
                loadFile(target, refresh)
            } else {
                page.lease?.close()
                acquireMedia(target, files, refresh = refresh, onProgress = { page.progress = it })
                    .also { page.lease = it }.file
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            page.error = FileErrors.text(e, target)
            page.missing = FileErrors.isMissing(e)
        }
    }
    val file = page.file
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val error = page.error
        when {
            error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                AppText(error, Modifier.padding(24.dp), color = Color.White, textAlign = TextAlign.Center)
                if (!page.missing) TextButton(onClick = { page.reload++ }) { AppText("Загрузить заново") }
            }
            file == null -> CircularProgressIndicator(progress = { page.progress }, color = Color.White)
            target.mime == "application/pdf" || target.kind == FileKind.Pdf -> PdfPages(file) {}
            target.kind == FileKind.Image -> ZoomedPicture(file)
            target.kind == FileKind.Video -> VideoPage(target, file, page, engineKey)
            else -> {
                val actions = rememberFileActions(target, onCancel = {}, onKept = { _, _ -> }, onNotice = {})
                OtherFile(file, target, onOpenInApp = { actions.open(file) }, onSaveAs = { actions.saveAs(file) })
            }
        }
    }
}

/** A picture that pinch-zooms and pans. */
@Composable
private fun ZoomedPicture(file: File) {
    val bitmap by produceState<ImageBitmap?>(null, file) {
        value = withContext(Dispatchers.IO) { decodeZoomableImage(file, zoomedImageMaxSide) }
    }
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(androidx.compose.ui.geometry.Offset.Zero) }
    val gestures = rememberTransformableState { z, p, _ ->
        zoom = (zoom * z).coerceIn(1f, 6f)
        pan = if (zoom == 1f) androidx.compose.ui.geometry.Offset.Zero else pan + p
    }
    val b = bitmap
    if (b == null) {
        CircularProgressIndicator(color = Color.White)
        return
    }
    Image(
        b, null,
        Modifier.fillMaxSize().transformable(gestures).graphicsLayer {
            scaleX = zoom; scaleY = zoom; translationX = pan.x; translationY = pan.y
        },
        contentScale = ContentScale.Fit,
    )
}

/** A video on its engine (the minimized one when [engineKey] names it); a tap plays or pauses. */
@Composable
private fun VideoPage(target: FileTarget, file: File, page: ViewerPage, engineKey: String?) {
    val held = remember(file) { VideoHost.engineFor(engineKey ?: file.path, file) }
    val engine = held.first
    val state by engine.state.collectAsState()
    DisposableEffect(engine) {
        page.toggle = { engine.toggle() }
        MediaFocus.take(engine) { engine.pause() }
        engine.play()
        onDispose {
            page.toggle = null
            engine.release()
            MediaFocus.release(engine)
            runCatching { held.second?.close() }
        }
    }
    Box(Modifier.fillMaxSize().clickable(onClickLabel = if (state.playing) "Пауза" else "Смотреть") { engine.toggle() }, contentAlignment = Alignment.Center) {
        VideoSurface(engine, Modifier.fillMaxSize())
        state.error?.let { AppText(it, Modifier.padding(24.dp), color = Color.White) }
    }
}

/** A file the app can't show: its name and size, with opening it in another app and saving it. */
@Composable
fun OtherFile(file: File, target: FileTarget, onOpenInApp: () -> Unit, onSaveAs: (() -> Unit)?) {
    Column(
        Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText(target.title ?: target.name, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        AppText("${file.length() / 1024} КБ · ${target.mime}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onOpenInApp) { AppText("Открыть в другом приложении") }
        if (onSaveAs != null) TextButton(onClick = onSaveAs) { AppText("Сохранить как…") }
    }
}
