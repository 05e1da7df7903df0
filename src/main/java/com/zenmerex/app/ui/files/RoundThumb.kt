package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.video.RoundVideo
import com.zenmerex.app.ui.video.TranscribeAt
import com.zenmerex.app.ui.video.VideoCovers
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Круглая плашка медиа для пузыря чата: кадр и длительность видео берутся из probe,
 * само медио показывает RoundVideo.
 */
@Composable
fun RoundThumb(
    target: FileTarget?,
    local: File?,
    /**
     * Ссылка для меню «Сохранить/поделиться». Null — тогда берётся target или готовый файл.
     */
    file: FileTarget? = null,
    play: PlayItem? = null,
    queue: () -> List<PlayItem> = { listOfNotNull(play) },
    transcribeAt: TranscribeAt? = TranscribeAt.Right,
) {
    // Сохранить/поделиться: ссылка, вложение или готовый файл.
    val menuTarget = file ?: target ?: local?.let { FileTarget.local(it) }
    val menu = rememberFileMenu(menuTarget)
    // target — вложение из чата; local — готовый файл (уже в кэше).
    val media = rememberMediaFile(target, local)
    val cached = media.file
    // Кадр из probe. Берём из кэша синхронно и инициализируем им состояние — тогда кадр
    // есть уже в первой композиции, а не появляется после суспенд-пробника.
    val probeState = remember(cached?.path) { mutableStateOf(cached?.let { VideoCovers.cached(it) }) }
    LaunchedEffect(cached?.path) {
        // Skip the probe when there is no file yet or the cover was already taken synchronously
        // from the cache, so a cache hit never re-reads the video.
        if (cached == null || probeState.value != null) return@LaunchedEffect
        // В кэше кадра нет — пробуем видео на IO.
        probeState.value = withContext(Dispatchers.IO) { probeVideo(cached) }
    }
    // A cover counts only when a local file exists. Otherwise the probe result is ignored.
    val hasCover = cached != null && probeState.value?.cover != null
    PresentMedia(target, hasCover)
    val probe = probeState.value
    RoundVideo(
        cached, play = play, queue = queue,
        cover = probe?.cover, durationMs = probe?.durationMs,
        name = target?.name ?: local?.name ?: menuTarget?.name ?: "",
        actions = menu,
        progress = if (media.loading) -1f else null,
        onOpen = media::fetch,
        transcribeAt = transcribeAt,
    )
}

/** Человечная стадия «Сохраняю / Скачиваю N%» для [SaveStep]. */
fun saveWords(step: SaveStep): String {
    val part = step.part
    if (step.copying) {
        return "Сохраняю…"
    } else if (part != null && part > 0f) {
        // For example, part 0.456 gives "Скачиваю… 45%". Values above 1 are clamped to 100%.
        return "Скачиваю… ${(part * 100).toInt().coerceIn(0, 100)}%"
    } else {
        return "Скачиваю…"
    }
}

@Composable
internal fun SaveRing(
    step: SaveStep,
    tint: Color,
    size: Dp,
) {
    val part = step.part
    // An indeterminate ring is shown while copying or while progress is unknown or zero. Only part
    // > 0 gives a filling ring.
    if (step.copying || part == null || part <= 0f) {
        CircularProgressIndicator(
            modifier = Modifier.size(size),
            color = tint,
            strokeWidth = 2.5.dp,
        )
    } else {
        CircularProgressIndicator(
            progress = { part },
            modifier = Modifier.size(size),
            color = tint,
            strokeWidth = 2.5.dp,
            trackColor = tint.copy(alpha = 0.3f),
        )
    }
}

/**
 * This when is exhaustive, so a new FileKind fails to compile until it gets an icon here. Markdown
 * and Text share one icon.
 */
fun kindIcon(kind: FileKind): ImageVector = when (kind) {
    FileKind.Image -> Icons.Outlined.Image
    FileKind.Video -> Icons.Outlined.Movie
    FileKind.Pdf -> Icons.Outlined.PictureAsPdf
    FileKind.Markdown, FileKind.Text -> Icons.Outlined.Description
    FileKind.Other -> Icons.AutoMirrored.Outlined.InsertDriveFile
}
