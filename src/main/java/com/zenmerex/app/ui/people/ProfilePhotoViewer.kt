/*
 * Two composables open photos in the shared FileViewer by building its FileTarget list and a
 * suspend loader that resolves each target to a local File. ProfilePhotosViewer drops URLs that
 * OwnAssistants.packOf recognises and loads the rest through RemotePhotos, taking bytes from
 * PreviewPictures before falling back to HTTP. GroupPhotoViewer shows a single target backed by a
 * LocalRemoteFiles cache file, which it fills via peopleFileTo. Both adapt an optional more slot
 * to the viewer's index-based signature.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.zenmerex.app.core.image.RemotePhotos
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.FileViewer
import com.zenmerex.app.ui.files.LocalRemoteFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PROFILE_PHOTO = "profile-photo"

private const val GROUP_PHOTO = "group-photo"

/**
 * Полноэкранный просмотр аватарки участника.
 *
 * @param more дополнительное меню просмотрщика для текущего фото.
 */
@Composable
fun ProfilePhotosViewer(
    urls: List<String>,
    start: Int,
    name: String,
    onClose: () -> Unit,
    more: (@Composable (path: String, close: () -> Unit, say: (String) -> Unit) -> Unit)? = null,
) {
    // фото своих ассистентов не показываем; стартовый индекс ищем в отфильтрованном списке
    val shown = remember { urls.filter { OwnAssistants.packOf(it) == null } }

    // Returning early keeps FileViewer from receiving an empty list; LaunchedEffect calls onClose
    // once, after composition rather than during it.
    if (shown.isEmpty()) {
        // показывать нечего — сразу закрываемся
        LaunchedEffect(Unit) { onClose() }
        return
    }

    // If urls[start] was filtered out or start is out of range, indexOf gives -1 and the viewer
    // opens at 0. For example, with urls [a, b, c], b filtered and start 1, shown is [a, c] and
    // the start index is 0.
    val startIndex = remember { shown.indexOf(urls.getOrNull(start)).coerceAtLeast(0) }

    val targets = remember(shown) {
        shown.map { url ->
            FileTarget(
                machineId = PROFILE_PHOTO,
                path = url,
                name = "$name.jpg",
                mimeType = "image/jpeg",
                title = name,
            )
        }
    }

    // The refresh flag goes straight to RemotePhotos.file; a null result becomes an exception
    // carrying a user-facing message.
    val loader = remember<suspend (FileTarget, Boolean) -> File> {
        { target, refresh ->
            withContext(Dispatchers.IO) {
                RemotePhotos.file(
                    url = target.path,
                    fetch = { u -> PreviewPictures.bytes[u] ?: Http.getBytes(u, null) },
                    refresh = refresh,
                )
            } ?: error("Этого фото больше нет")
        }
    }

    // The viewer reports a position in shown, so it is mapped back to that photo's URL before the
    // caller's slot runs.
    val moreViewer: (@Composable (idx: Int, close: () -> Unit, say: (String) -> Unit) -> Unit)? =
        more?.let { slot ->
            { idx, close, say -> slot(shown[idx], close, say) }
        }

    FileViewer(
        targets = targets,
        start = startIndex,
        loadFile = loader,
        more = moreViewer,
        onClose = onClose,
    )
}

/**
 * Фото группы в общем просмотрщике файлов. Файл берётся из кэша удалённых файлов,
 * а если его там нет или он пустой — скачивается через [HappierClient.peopleFileTo].
 *
 * @param more дополнительное меню просмотрщика.
 */
@Composable
fun GroupPhotoViewer(
    client: HappierClient,
    sessionId: String,
    ref: PeopleFiles.Ref,
    title: String,
    onClose: () -> Unit,
    more: (@Composable (close: () -> Unit, say: (String) -> Unit) -> Unit)? = null,
) {
    val files = LocalRemoteFiles.current

    val target = remember(ref) {
        FileTarget(
            machineId = GROUP_PHOTO,
            // `<sessionId>/<blob>`
            path = "$sessionId/${ref.blob}",
            name = "$title.jpg",
            mimeType = ref.mime?.takeIf { it.startsWith("image/") } ?: "image/jpeg",
            title = title,
        )
    }

    // Keyed on every captured value, so a new session or ref yields a loader that downloads the
    // matching blob.
    val loader = remember<suspend (FileTarget, Boolean) -> File>(files, client, sessionId, ref) {
        { target, refresh ->
            val file = files?.cacheFile(target)
                ?: error("Фото сейчас не открыть")
            // при refresh сбрасываем кэш; качаем заново, если файла нет или он пустой
            val cached = withContext(Dispatchers.IO) {
                // Deleting first makes the following check fail, so a refresh always downloads
                // again.
                if (refresh) file.delete()
                file.isFile && file.length() > 0L
            }
            // An empty file counts as missing, so an interrupted earlier download is fetched
            // again.
            if (!cached) {
                client.peopleFileTo(sessionId, ref, file)
            }
            file
        }
    }

    // Only one target exists, so the index is dropped.
    val moreViewer: (@Composable (idx: Int, close: () -> Unit, say: (String) -> Unit) -> Unit)? =
        more?.let { slot ->
            { _, close, say -> slot(close, say) }
        }

    FileViewer(
        targets = listOf(target),
        start = 0,
        loadFile = loader,
        more = moreViewer,
        onClose = onClose,
    )
}
