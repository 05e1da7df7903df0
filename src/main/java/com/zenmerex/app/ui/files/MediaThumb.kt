/*
 * Shows a small image preview for an attachment, loaded from a media lease, an existing local file
 * or the remote files provider, in that order. A launched effect decodes a downsampled bitmap on
 * the IO dispatcher into remembered ThumbState. The lease lives in shared state, is reused across
 * cache revisions and is closed when the binding or path changes. The composable then builds an
 * inline, block or fixed-size frame and renders MediaThumbContent inside the attachment menu.
 * loadThumb reads the image bounds first, then decodes with a sample size.
 */
package com.zenmerex.app.ui.files

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.chat.AttachmentOwnMenu
import com.zenmerex.app.ui.chat.PictureLine
import com.zenmerex.app.ui.chat.attachmentClicks
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Маленькая картинка-миниатюра. */
@Composable
fun MediaThumb(
    target: FileTarget?,
    local: File?,
    size: Dp,
    file: FileTarget? = null,
    inText: Modifier? = null,
    inBlock: Modifier? = null,
    ownHeight: Boolean = false,
    onClick: () -> Unit,
) {
    // The explicit file wins over target; a bare local file is wrapped only when both are null.
    val fileTarget = file ?: target ?: local?.let { FileTarget.local(it) }
    val actions = rememberFileMenu(fileTarget)
    val saves = LocalChatSaves.current
    val step = fileTarget?.let { saves?.stepOf(it) }
    val media = LocalRemoteFiles.current
    val mediaRevision = target?.media?.repository?.changes
    val cacheRevision = mediaRevision?.collectAsState()?.value
    val mediaBinding = target?.media
    val targetPath = target?.path
    val mediaLease = remember(mediaBinding, targetPath) { mutableStateOf<MediaLease?>(null) }

    // Closes the lease when the binding or path changes or the thumb leaves composition, so a
    // lease is not left open after its holder is replaced.
    DisposableEffect(mediaBinding, targetPath) {
        onDispose {
            mediaLease.value?.close()
            mediaLease.value = null
        }
    }
    // A 48dp thumb gets 480; 0dp or 200dp falls outside 1..160 and gets 1280.
    val bucket = if (size.value in 1f..160f) 480 else 1280

    // cacheRevision is not a key here, so a revision bump keeps the old state until the effect
    // sets Loading.
    val loaded = remember(media, mediaBinding, targetPath, local?.path) { mutableStateOf<ThumbState>(ThumbState.Loading) }
    LaunchedEffect(media, mediaBinding, targetPath, local?.path, cacheRevision) {
        val lease = mediaLease.value
        // A revision change with a still-valid lease and a ready bitmap does not reload.
        if (lease != null && lease.valid && loaded.value is ThumbState.Ready) return@LaunchedEffect
        loaded.value = ThumbState.Loading
        // An invalidated lease is dropped so that a fresh one is acquired below.
        if (mediaLease.value?.valid == false) {
            mediaLease.value?.close()
            mediaLease.value = null
        }
        // preview through the media binding, an existing local file, or remote files.
        loaded.value = runCatching {
            val picked = if (target?.media != null) {
                if (mediaLease.value == null) {
                    mediaLease.value = acquireMedia(target, media, true, maxEdgePx = bucket)
                }
                mediaLease.value!!.file
            } else if (local != null && local.exists()) {
                local
            } else {
                checkNotNull(media) { "нет доступа" }
                checkNotNull(target) { "нет пути" }
                media.get(target)
            }
            // A null decode becomes an error, so non-images end as Failed rather than Ready.
            withContext(Dispatchers.IO) { loadThumb(picked, bucket) } ?: error("не изображение")
        }.fold(
            onSuccess = { ThumbState.Ready(it) },
            onFailure = {
                ThumbState.Failed(
                    if (FileErrors.isMissing(it)) "Файл не найден"
                    else ErrorText.of(it, "недоступно")
                )
            },
        )
    }
    PresentMedia(target, loaded.value is ThumbState.Ready) {
        mediaLease.value?.valid == true
    }

    val shape = RoundedCornerShape(12.dp)
    val loadFail = loaded.value as? ThumbState.Failed
    val inlineFrame = inText ?: inBlock?.takeIf { ownHeight }
    // In inline frames a failed load is replaced by a text row, and nothing else is drawn.
    if (inlineFrame != null && loadFail != null) {
        PictureLine(
            name = target?.name ?: local?.name ?: "картинка",
            note = if (loadFail.why == "Файл не найден") "нет файла" else loadFail.why,
            missing = true,
        )
        return
    }
    // inline frames follow the bitmap aspect; otherwise the block modifier or a fixed size.
    val bmpRatio = (loaded.value as? ThumbState.Ready)?.bmp?.let {
        (it.width.toFloat() / it.height.coerceAtLeast(1)).coerceIn(0.4f, 3f)
    } ?: 4f / 3f
    // For 1920x1080 the ratio is about 1.78; block frames clamp it to 0.62..1.8, text frames only
    // to 0.4..3.
    val base = if (inlineFrame != null) inlineFrame.aspectRatio(if (inBlock != null) bmpRatio.coerceIn(0.62f, 1.8f) else bmpRatio)
        else inBlock ?: Modifier.size(size)
    // Block frames get only a background, with no rounded clip and no click handler.
    val frame = if (inBlock != null) base.background(MaterialTheme.colorScheme.surfaceContainerHigh)
        else base
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .attachmentClicks(onOpen = onClick, label = "Открыть", actions = actions)
    AttachmentOwnMenu(
        actions = if (inBlock != null) null else rememberRevealMenu(fileTarget),
    ) {
        MediaThumbContent(
            modifier = frame,
            target = target,
            file = local,
            sizeOverride = inText,
            frameOverride = inBlock,
            size = size,
            step = step,
            state = loaded
        )
    }
}


/**
 * Returns null on any decode failure, which the caller turns into an error.
 */
private fun loadThumb(file: File, px: Int): ImageBitmap? =
    runCatching {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.path, options)
        // After the bounds pass no pixels are decoded, and unreadable files leave the sizes at
        // zero or below.
        if (options.outWidth <= 0 || options.outHeight <= 0) return@runCatching null
        // A 4000x3000 image with px 480 gives 3000/480 = 6. A side smaller than px gives 0, which
        // is raised to 1.
        options.inSampleSize = (minOf(options.outWidth, options.outHeight) / px).coerceAtLeast(1)
        options.inJustDecodeBounds = false
        BitmapFactory.decodeFile(file.path, options)?.asImageBitmap()
    }.getOrNull()
