/*
 * Turns a note's attachment list into chat-feed bubbles, with small helpers for duration labels,
 * photo tile weights and folder captions. rememberChatMedia walks the items by index: a run of
 * consecutive usable images becomes one Photos bubble, and every other item becomes one bubble of
 * its own. Players are built once per items and remote context, keyed by item key, and the same
 * list serves as the play queue for voice, audio and round bubbles. Items that failed or have no
 * target become missing File bubbles.
 */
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


/** Подпись длительности: с часами только когда они есть. */
internal fun formatDuration(ms: Long): String {
    // Milliseconds are cut down to whole seconds and negatives are clamped to zero; for example
    // 3_725_000 ms gives 3725 s, so h=1, m=2, s=5 and "1:02:05", while 65_000 ms gives "1:05".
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


/**
 * Вложения заметки как пузыри ленты: фото стопочкой, видео и кружок c превью, голос и аудио
 * плеером, прочее — файлом к сохранению.
 */
@Composable
fun rememberChatMedia(items: List<ChatMediaItem>, gallery: List<FileTarget>): List<BubbleAttachment> {
    val open = LocalOpenFile.current
    // Round videos are dropped from the gallery, so opening a photo or video pages only through
    // the remaining files.
    val images = remember(gallery) { gallery.filterNot { MediaRefs.isRound(it.name) } }
    val openAmong = rememberOpenAmong(images)
    val ctx = LocalRemoteFiles.current
    val menus = rememberFileMenus()
    // Only items with a target and no failure get a player; playItemOf returning null leaves the
    // item out. On duplicate keys, toMap keeps the last one.
    val audio = remember(items, ctx) {
        items.mapNotNull { item ->
            val target = if (item.failure != null) null else item.target
            if (target == null) null else playItemOf(target, ctx)?.let { item.key to it }
        }.toMap()
    }
    // The queue is a lambda over the map's values, which keep the items' order, so each player
    // sees every playable item in feed order.
    val playable = remember(audio) { { audio.values.toList() } }
    return buildList {
        // A plain index is used because one image run consumes several items in a single step.
        var i = 0
        while (i < items.size) {
            val item = items[i]
            val target = item.target
            // Branch order matters: images first, then round videos before plain videos, then
            // anything with a player, and a saveable file last.
            if (target != null && item.failure == null) when {
                item.kind == FileKind.Image -> {
                    // Подряд идущие фото — одним пузырём-плиткой.
                    val run = items.drop(i).takeWhile {
                        it.kind == FileKind.Image && it.target != null && it.failure == null
                    }
                    // A lone photo is drawn at its own height instead of as a tile.
                    val solo = run.size == 1
                    // Photo indexes are positions in the run, and the non-null assertion holds
                    // because the run was filtered on target.
                    val open: (Int) -> Unit = remember(openAmong, run) { { photo -> openAmong(run[photo].target!!) } }
                    val sheetOf: (Int) -> List<MessageAction> = remember(menus, run) { { photo -> menus.of(run[photo].target!!) } }
                    // Keying on key, size and name makes a changed file get fresh remembered
                    // thumbnail state.
                    val thumb: @Composable (Int, Modifier) -> Unit = { photo, modifier ->
                        val item = run[photo]
                        key(item.key, item.size, item.name) {
                            MediaThumb(item.target, item.local, 0.dp, item.target, Modifier, modifier, solo) {}
                        }
                    }
                    add(BubbleAttachment.Photos(BubblePhotos(run.size, null, null, open, sheetOf, ownHeight = solo, draw = thumb)))
                    // Skip every photo just folded into the bubble.
                    i += run.size
                }
                // Round videos are recognised by file name, not by kind alone.
                item.kind == FileKind.Video && MediaRefs.isRound(item.name) -> {
                    val round: @Composable (Modifier, TranscribeAt) -> Unit = { _, transcribe ->
                        key(item.key) {
                            // play may be null when no player was built for this item.
                            RoundThumb(file = target, local = item.local, target = target, play = audio[item.key], queue = playable, transcribeAt = transcribe)
                        }
                    }
                    add(BubbleAttachment.Round(BubbleRound(round)))
                    i++
                }
                item.kind == FileKind.Video -> {
                    // Keying the probe by item key keeps each video's remembered probe tied to
                    // that item if the list shifts.
                    val probe = key(item.key) { rememberVideoProbe(target, item.local) }
                    // Missing or zero dimensions are passed as null.
                    add(
                        BubbleAttachment.Video(
                            BubbleVideo(
                                width = probe?.width?.takeIf { it > 0 },
                                height = probe?.height?.takeIf { it > 0 },
                                onOpen = remember(openAmong, target) { { openAmong(target) } },
                                actions = menus.of(target),
                                draw = { modifier ->
                                    PresentMedia(target, probe?.cover != null)
                                    VideoCover(
                                        bitmap = probe?.cover,
                                        durationMs = probe?.durationMs,
                                        name = item.name,
                                        modifier = modifier,
                                        // Размер подписываем, только пока о видео ничего не известно.
                                        label = if (probe == null) (item.size ?: target.sizeBytes)?.let { formatBytes(it) } else null,
                                    )
                                },
                            ),
                        ),
                    )
                    // Each video produces exactly one bubble.
                    i++
                }
                // Anything with a player that is not an image or a video lands here, for example
                // an audio file or a voice note.
                audio[item.key] != null -> {
                    val player = audio.getValue(item.key)
                    add(
                        if (player.kind == PlayKind.Voice) {
                            BubbleAttachment.Voice(BubbleVoice(player, playable, menus.of(target)))
                        } else {
                            // Size falls back from the item to the target and then to 0.
                            BubbleAttachment.Audio(
                                BubbleAudio(
                                    item = player,
                                    queue = playable,
                                    size = item.size ?: target.sizeBytes ?: 0L,
                                    actions = menus.of(target),
                                    detail = item.detail,
                                ),
                            )
                        },
                    )
                    // Advance one item per audio or voice bubble.
                    i++
                }
                else -> {
                    // With no saves state, step and savedCopy are both null, so the file shows
                    // neither busy nor saved.
                    val save = menus.saves
                    // A non-null step means the file is being saved, and its words then replace
                    // item.detail as the caption.
                    val step = save?.stepOf(target)
                    // saved is true once savedCopy returns a copy for this target.
                    add(
                        BubbleAttachment.File(
                            BubbleFile(
                                name = item.name,
                                size = item.size ?: target.sizeBytes ?: 0L,
                                busy = step != null,
                                saved = save?.savedCopy(target) != null,
                                onSave = menus.saver(target),
                                onOpen = remember(open, target) { { open(target) } },
                                actions = menus.of(target),
                                detail = step?.let(::saveWords) ?: item.detail,
                            ),
                        ),
                    )
                    i++
                }
            }
            else {
                // This branch catches a null target or any failure; the failure text wins over the
                // fallback message, and size comes from the item alone since the target may be
                // absent.
                add(
                    BubbleAttachment.File(
                        BubbleFile(
                            item.name,
                            item.size ?: 0L,
                            missing = true,
                            detail = item.failure ?: "Файл сейчас недоступен",
                        ),
                    ),
                )
                i++
            }
        }
    }
}

/** Папка файла; домашний каталог сокращается до «~». */
internal fun folderOf(target: FileTarget): String {
    // With no parent, the path itself is shown.
    val folder = RemotePath.parent(target.path) ?: target.path
    // Only a leading /home/<name> is replaced; for example "/home/user/docs/a.txt" gives parent
    // "/home/user/docs" and then "~/docs", while "/homework/x" is left unchanged.
    return Regex("^/home/[^/]+").replace(folder, "~")
}
