package com.zenmerex.app.ui.files

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.BubbleAudio
import com.zenmerex.app.ui.chat.BubbleFile
import com.zenmerex.app.ui.chat.BubblePhotos
import com.zenmerex.app.ui.chat.BubbleRound
import com.zenmerex.app.ui.chat.BubbleVideo
import com.zenmerex.app.ui.chat.BubbleVoice
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.video.TranscribeAt
import com.zenmerex.app.ui.video.VideoCover
import java.io.File

/**
 * Медиафайл в кадре: пока он грузится, показываем индикатор ожидания или полученные байты.
 */
@Composable
private fun PresentMedia(target: FileTarget, scale: Boolean, open: (() -> Boolean)? = null) {
    var battery by remember { mutableStateOf(false) }
    var bytes by remember { mutableStateOf(0L) }
    // Remembered so the same map is passed to awaitMedia on every recomposition.
    val loaded = remember { LinkedHashMap<MediaMember, File>() }
    val file = awaitMedia(
        target, open,
        onProgress = { got, _ -> bytes = got },
        onBattery = { battery = true },
        loaded = loaded,
    )
    Box {
        when {
            // A finished file wins. A battery wait is shown ahead of the byte count, and the bare
            // spinner appears only while nothing has arrived.
            file != null -> PresentedMedia(file, scale)
            battery -> loadingBadge { BatteryWait() }
            bytes > 0 -> loadingBadge { AmountWait(formatBytes(bytes)) }
            else -> loadingBadge { CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp) }
        }
    }
}

/**
 * Плашка загрузки в левом нижнем углу кадра на полупрозрачной тёмной подложке.
 */
@Composable
private fun BoxScope.loadingBadge(spinner: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(6.dp)
            .size(44.dp)
            .background(Color.Black.copy(alpha = 0.35f), shape = CircleShape)
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) { spinner() }
}

/** Готовый медиафайл: видео растягиваем до кадра, фото влезает целиком. */
@Composable
private fun PresentedMedia(file: File, scaleToFill: Boolean) {
    // The caller passes true only when the probe found a cover, which means a video.
    if (scaleToFill) {
        LocalVideoPlayer(uri = Uri.fromFile(file))
    } else {
        Image(
            painter = rememberAsyncImagePainter(file),
            contentDescription = "Фото с камеры",
            contentScale = ContentScale.Fit,
        )
    }
}

/** Подпись длительности: с часами только когда они есть. */
internal fun formatDuration(ms: Long): String {
    // Whole seconds only, with negatives clamped to zero: 65000 ms gives "1:05", 3725000 ms gives
    // "1:02:05", and 999 ms gives "0:00".
    val total = (ms / 1000).toInt().coerceAtLeast(0)
    if (total == 0) return "0:00"
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Веса плиток фото: две поровну, у остальных крайние больше, середина сжата. */
internal fun tileWeights(count: Int): FloatArray =
    if (count == 2) floatArrayOf(1f, 1f) else FloatArray(count) { idx -> 1f - 0.3f * minOf(idx, count - 1 - idx) }

/** Открывает галерею по всем картинкам, начиная с выбранной. */
@Composable
internal fun rememberOpenAmong(images: List<FileTarget>): (FileTarget) -> Unit {
    val transfers = LocalFileTransfers.current
    val openGallery = LocalOpenGallery.current
    val portrait = portraitRounds()
    return remember(transfers, openGallery, images, portrait) {
        { start: FileTarget ->
            val gallery = images.map { file -> MediaGallery.Photo.Item(file, MediaRefs.isRound(file.name) && portrait) }
            // The start item is found by path, and indexOfFirst gives -1 when no path matches.
            openGallery(gallery, images.indexOfFirst { it.path == start.path })
        }
    }
}

/**
 * Вложения заметки как пузыри ленты: фото стопочкой, видео и кружок c превью, голос и аудио
 * плеером, прочее — файлом к сохранению.
 */
@Composable
fun rememberChatMedia(items: List<ChatMediaItem>, gallery: List<FileTarget>): List<BubbleAttachment> {
    val open = LocalOpenFile.current
    // Round videos are left out of the photo gallery.
    val images = remember(gallery) { gallery.filterNot { MediaRefs.isRound(it.name) } }
    val openAmong = rememberOpenAmong(images)
    val ctx = LocalRemoteFiles.current
    val menus = rememberFileMenus()
    val audio = remember(items, ctx) {
        items.mapNotNull { item ->
            val target = if (item.failure != null) null else item.target
            if (target == null) null else playItemOf(target, ctx)?.let { item.key to it }
        }.toMap()
    }
    // The lambda reads audio's values when it is called and is rebuilt whenever audio changes.
    val playable = remember(audio) { { audio.values.toList() } }
    return buildList {
        // A manual index is used because a photo run consumes several items at once and advances i
        // by the run's length.
        var i = 0
        while (i < items.size) {
            val item = items[i]
            val target = item.target
            // Anything without a target or with a failure ends up in the final branch as a missing
            // file.
            if (target != null && item.failure == null) when {
                item.kind == FileKind.Image -> {
                    // Подряд идущие фото — одним пузырём-плиткой.
                    val run = items.drop(i).takeWhile {
                        it.kind == FileKind.Image && it.target != null && it.failure == null
                    }
                    val solo = run.size == 1
                    // Every item in the run has passed the non-null target check, so target!!
                    // holds for any index into it.
                    val open: (Int) -> Unit = remember(openAmong, run) { { photo -> openAmong(run[photo].target!!) } }
                    val sheetOf: (Int) -> List<MessageAction> = remember(menus, run) { { photo -> menus.of(run[photo].target!!) } }
                    val thumb: @Composable (Int, Modifier) -> Unit = { photo, modifier ->
                        val item = run[photo]
                        key(item.key, item.size, item.name) {
                            MediaThumb(item.target, item.local, 0.dp, item.target, Modifier, modifier, solo, null)
                        }
                    }
                    // A run of one photo is marked solo.
                    add(BubbleAttachment.Photos(BubblePhotos(run.size, null, null, open, sheetOf, solo = solo, thumb = thumb)))
                    i += run.size
                }
                item.kind == FileKind.Video && MediaRefs.isRound(item.name) -> {
                    val round: @Composable (Modifier, TranscribeAt) -> Unit = { _, transcribe ->
                        key(item.key) {
                            RoundThumb(announce = target, cover = item.local, target = target, item = audio[item.key], all = playable, transcribe = transcribe)
                        }
                    }
                    add(BubbleAttachment.Round(BubbleRound(round)))
                    i++
                }
                item.kind == FileKind.Video -> {
                    // key ties the remembered probe to the item rather than to its position in
                    // this loop, so inserting or removing attachments does not hand one video's
                    // probe to another.
                    val probe = key(item.key) { rememberVideoProbe(target, item.local) }
                    add(
                        BubbleAttachment.Video(
                            BubbleVideo(
                                width = probe?.width?.takeIf { it > 0 },
                                height = probe?.height?.takeIf { it > 0 },
                                onOpen = remember(openAmong, target) { { openAmong(target) } },
                                sheetState = menus.of(target),
                                thumb = { modifier ->
                                    PresentMedia(target, probe?.cover != null)
                                    VideoCover(
                                        cover = probe?.cover,
                                        durationMs = probe?.durationMs,
                                        fileName = item.name,
                                        modifier = modifier,
                                        // Размер подписываем, только пока о видео ничего не известно.
                                        size = if (probe == null) (item.size ?: target.sizeBytes)?.let { formatBytes(it) } else null,
                                    )
                                },
                            ),
                        ),
                    )
                    i++
                }
                // audio holds only items that have a target, have no failure, and got a player
                // from playItemOf, so getValue on the next line finds its key.
                audio[item.key] != null -> {
                    val player = audio.getValue(item.key)
                    add(
                        if (player.kind == PlayKind.Voice) {
                            BubbleAttachment.Voice(BubbleVoice(player, playable, menus.of(target)))
                        } else {
                            BubbleAttachment.Audio(
                                BubbleAudio(
                                    item = player,
                                    all = playable,
                                    sizeBytes = item.size ?: target.sizeBytes ?: 0L,
                                    sheetState = menus.of(target),
                                    meta = item.detail,
                                ),
                            )
                        },
                    )
                    i++
                }
                else -> {
                    val save = menus.saves
                    // A non-null step means the file has been saved, and its words then replace
                    // item.detail as the caption.
                    val step = save?.stepOf(target)
                    add(
                        BubbleAttachment.File(
                            BubbleFile(
                                name = item.name,
                                sizeBytes = item.size ?: target.sizeBytes ?: 0L,
                                saved = step != null,
                                viewing = save?.savedCopy(target) != null,
                                save = menus.saver(target),
                                onClick = remember(open, target) { { open(target) } },
                                sheetState = menus.of(target),
                                meta = step?.let(::saveWords) ?: item.detail,
                            ),
                        ),
                    )
                    i++
                }
            }
            else {
                add(
                    BubbleAttachment.File(
                        BubbleFile(
                            item.name,
                            item.size ?: 0L,
                            missing = true,
                            meta = item.failure ?: "Файл сейчас недоступен",
                        ),
                    ),
                )
                i++
            }
        }
    }
}

/** Папка файла; домашний каталог сокращается до «~». */
private fun folderOf(target: FileTarget): String {
    // A path with no parent is used as it is.
    val folder = RemotePath.parent(target.path) ?: target.path
    // Only a leading /home/<name> is replaced, so "/home/u/docs" becomes "~/docs" and other paths
    // are unchanged.
    return Regex("^/home/[^/]+").replace(folder, "~")
}
