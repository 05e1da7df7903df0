/*
 * Builds three system launchers (multi-select photos and videos, multi-document open, camera
 * capture) and wraps them in one remembered PeoplePicker. Library, document and clipboard URIs all
 * pass through take, which wraps each as a UriSource and hands the list, with the spool folder, to
 * the latest onPicked. A camera capture needs takePhoto to record its target file in cameraFile
 * before launching; the result callback reads and clears that file. Spool, opened and camera
 * folders all sit in the app cache directory.
 */
package com.zenmerex.app.ui.people

import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.UriSource
import java.io.File

/**
 * The system pickers for the people screens: photos, files and the camera. Each pick reaches
 * [onPicked] as sources to copy into the spool folder that comes with them.
 */
@Composable
fun rememberPeoplePicker(onPicked: (List<AttachmentSource>, File) -> Unit): PeoplePicker {
    val context = LocalContext.current
    // Launcher callbacks and the object built once below read picked at call time, so they always
    // reach the current onPicked.
    val picked = rememberUpdatedState(onPicked)
    val cameraFile = remember { mutableStateOf<File?>(null) }
    val spool = remember(context) { File(context.cacheDir, "people-spool") }
    val take: (List<Uri>) -> Unit = { uris -> picked.value(uris.map { UriSource(context, it) }, spool) }
    // The system picker lets the user select at most 10 items.
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        if (uris.isNotEmpty()) take(uris)
    }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) take(uris)
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = cameraFile.value ?: return@rememberLauncherForActivityResult
        // Cleared before use so a later result cannot pick up this file again.
        cameraFile.value = null
        // A zero-length file means nothing was written, even if the camera reported success.
        if (ok && file.length() > 0L) picked.value(listOf(UriSource(context, Uri.fromFile(file))), spool)
        else file.delete()
    }
    return remember(context, photos, files, camera) {
        object : PeoplePicker {
            /**
             * Checked once when the object is built, not on every call.
             */
            override val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
            override val spool = spool
            override val opened = File(context.cacheDir, "people-opened")

            override fun pickPhotos() =
                photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))

            override fun pickFiles() = files.launch(arrayOf("*/*"))

            override fun takePhoto() {
                val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                val file = File(dir, "photo-${System.currentTimeMillis()}.jpg")
                cameraFile.value = file
                // The authority is the FileProvider the manifest declares for "<package>.files".
                runCatching { camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file)) }
                    .onFailure { cameraFile.value = null }
            }

            override fun pasteFromClipboard(onNotice: (String) -> Unit): Boolean {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is used, and a text-only clip has no URI.
                val uri = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
                if (uri == null) {
                    onNotice("В буфере нет файла или изображения")
                    return false
                }
                take(listOf(uri))
                return true
            }
        }
    }
}
