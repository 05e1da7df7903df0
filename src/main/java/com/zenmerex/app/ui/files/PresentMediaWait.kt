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