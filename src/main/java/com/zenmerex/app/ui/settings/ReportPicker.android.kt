/*
 * Wires two system pickers, a visual-media picker capped at 10 items and a document picker limited
 * to a fixed list of MIME types, into one ReportPicker. Both deliver their URIs to `take`, which
 * converts them on the IO dispatcher and then passes the results to `onPicked`. `pickedOf` reads
 * the name and size from the content provider, reads the file head, and keeps an opener so the
 * stream can be reopened later.
 */
package com.zenmerex.app.ui.settings

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun rememberReportPicker(onPicked: (List<PickedFile>) -> Unit): ReportPicker {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The lambda is rebuilt when the scope, callback or context changes, so the callback it calls
    // is never stale.
    val take: (List<Uri>) -> Unit = remember(scope, onPicked, context) {
        { uris: List<Uri> ->
            scope.launch {
                val files = withContext(Dispatchers.IO) {
                    // Each URI is converted separately, so a failing one is dropped without
                    // affecting the others: of 3 picks with 1 revoked, 2 reach onPicked.
                    uris.mapNotNull { runCatching { pickedOf(context, it) }.getOrNull() }
                }
                onPicked(files)
            }
        }
    }
    val gallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10),
    ) { uris -> if (uris.isNotEmpty()) take(uris) }
    val documents = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) take(uris) }

    // Keyed on both launchers so the same ReportPicker survives recomposition.
    return remember(gallery, documents) {
        ReportPicker(
            media = {
                gallery.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                )
            },
            file = {
                documents.launch(
                    arrayOf(
                        "image/jpeg", "image/png", "image/webp",
                        "video/mp4", "video/quicktime", "video/webm",
                        "text/plain", "application/json",
                    ),
                )
            },
        )
    }
}

/**
 * Размер берём из ContentResolver (OpenableColumns). Если он отсутствует — считаем размер
 * прогоном потока, без загрузки файла целиком в память. `readHead` читает только заголовок.
 */
private fun pickedOf(context: Context, uri: Uri): PickedFile {
    val resolver = context.contentResolver
    var name = "file"
    // The value -1 marks the size as unknown and triggers byte counting below.
    var size = -1L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.let { name = it }
                // A null SIZE column keeps -1.
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
    // Each call opens a new stream and fails with IOException if the provider returns null;
    // PickedFile receives this opener.
    val open = {
        resolver.openInputStream(uri) ?: throw IOException("Файл «$name» больше недоступен")
    }
    // Counts bytes in 64 KiB chunks so memory use stays bounded; a 150 KiB file reads 65536 +
    // 65536 + 22528 = 153600.
    val bytes = if (size < 0) open().use { s -> var t = 0L; val b = ByteArray(64 * 1024); while (true) { val r = s.read(b); if (r < 0) break; t += r }; t }
               else size
    // Opens a fresh stream because the counting pass consumed and closed the first one.
    val head = open().use { readHead(it) }
    return PickedFile(name, bytes, head, open)
}
