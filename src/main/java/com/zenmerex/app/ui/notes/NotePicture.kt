package com.zenmerex.app.ui.notes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The picture view of a note. It loads the picture file in the background, keeps the loaded
// bitmap and failure flag, and draws either the image or a placeholder with a progress
// indicator or an error text.
@Composable
fun NotePicture(
    client: HappierClient,
    ref: PeopleFiles.Ref,
    root: File,
    modifier: Modifier,
) {
    // Keyed on ref.blob, so both states start over when the note points to another file.
    var bitmap: ImageBitmap? by remember(ref.blob) { mutableStateOf(null) }
    var failed by remember(ref.blob) { mutableStateOf(false) }
    // A new blob cancels the running load and starts another.
    LaunchedEffect(ref.blob) {
        try {
            // Открываем файл и декодируем на IO-диспетчере,
            // чтобы не блокировать UI-поток на больших картинках.
            val file = NoteFiles.open(client, ref, root)
            bitmap = withContext(Dispatchers.IO) { decodePicture(file) }
            // A decode that yields no bitmap counts as a failure, not as still loading.
            if (bitmap == null) failed = true
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, for example on leaving the page, is not shown as a
            // failed load.
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }

    // Заранее известные габариты из ссылки — картинка
    // сразу резервирует своё место на странице, пока скачивается.
    val w = ref.width?.takeIf { it > 0 }
    // A zero or negative size counts as unknown. The ratio then comes from the bitmap, or is 4:3
    // until one arrives.
    val h = ref.height?.takeIf { it > 0 }
    val ratio = when {
        w != null && h != null -> w.toFloat() / h
        // coerceAtLeast(1) keeps a zero-height bitmap from dividing by zero.
        bitmap != null -> bitmap!!.width.toFloat() / bitmap!!.height.coerceAtLeast(1)
        else -> 4f / 3f
    }
    // Copied to a local so the delegated state can be smart-cast.
    val bmp = bitmap
    if (bmp != null) {
        // A ratio is clamped to 0.4..3, so 100×1000 (0.1) is drawn at 0.4.
        Image(
            bitmap = bmp,
            contentDescription = ref.name,
            contentScale = ContentScale.Crop,
            modifier = modifier.aspectRatio(ratio.coerceIn(0.4f, 3f)),
        )
    } else {
        // Скелетон своего размера — страница не «прыгает», когда картинка приходит.
        Box(
            modifier
                .aspectRatio(ratio.coerceIn(0.4f, 3f))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            if (failed) {
                AppText(
                    "Картинка не загрузилась",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
}
