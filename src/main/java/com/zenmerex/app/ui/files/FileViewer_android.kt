package com.zenmerex.app.ui.files

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

@Composable
fun rememberFileActions(
    target: FileTarget,
    onCancel: () -> Unit,
    onKept: (FileTarget, FileActions.Kept) -> Unit,
    onNotice: (String) -> Unit,
): FileActions {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped with rememberUpdatedState so the launcher callback and the coroutine it starts call
    // the newest onNotice and onCancel passed in, not the ones from the first composition.
    val notify = rememberUpdatedState(onNotice)
    val cancelled = rememberUpdatedState(onCancel)
    // Holds the file between saveAs() and the picker result; it is read and cleared inside the
    // result callback.
    var pending by remember { mutableStateOf<java.io.File?>(null) }

    val saveAs = rememberLauncherForActivityResult(
        object : ActivityResultContracts.CreateDocument("*/*") {
            override fun createIntent(context: android.content.Context, input: String) =
                super.createIntent(context, input).setType(target.mime)
        },
    ) { dest ->
        val source = pending
        // Cleared before anything else so a later result cannot copy a file staged by an earlier
        // call.
        pending = null
        // A null dest means the picker was dismissed; a null source means nothing was staged. Both
        // cases are reported through onCancel, not as an error.
        if (dest == null || source == null) {
            cancelled.value()
            return@rememberLauncherForActivityResult
        }
        // The copy runs on the IO dispatcher inside runCatching, so any failure, including a null
        // output stream, becomes an error notice and is never thrown.
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    context.contentResolver.openOutputStream(dest)?.use { out ->
                        source.inputStream().use { it.copyTo(out) }
                    } ?: error("Нет доступа")
                }
            }.onSuccess { notify.value("Сохранено") }
                .onFailure { notify.value("Не сохранилось: ${ErrorText.of(it)}") }
        }
    }

    // Keyed on context and target, so a new target gets a new object whose MIME type, name and
    // folder choice match it.
    return remember(context, target) {
        object : FileActions {
            override val saveLabel = "Сохранить на телефон"

            override val canShare = true

            /**
             * Returns only the location text from keep, or null when keep returns null.
             */
            override suspend fun save(f: java.io.File): String? = keep(f)?.where

            override suspend fun keep(f: java.io.File): FileActions.Kept? =
                withContext(Dispatchers.IO) {
                    // Returns null below Android 10; RELATIVE_PATH and IS_PENDING are used below,
                    // and both need API 29.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext null
                    // Картинки — в «Фото» (галерея), а не в Загрузки
                    val image = target.kind == FileKind.Image
                    // Остальное, что просится в галерею, — в Movies
                    val gallery = target.toGallery && !image
                    // Images go to Pictures/ZenmeRex. Non-image targets with toGallery set go to
                    // Movies/ZenmeRex. Everything else goes to Download/ZenmeRex.
                    val folder = when {
                        image -> Environment.DIRECTORY_PICTURES
                        gallery -> Environment.DIRECTORY_MOVIES
                        else -> Environment.DIRECTORY_DOWNLOADS
                    } + "/ZenmeRex"
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, target.name)
                        put(MediaStore.MediaColumns.MIME_TYPE, target.mime)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                        // IS_PENDING=1 hides the new entry from other apps while bytes are
                        // written; it is cleared once the copy completes.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    // The collection is chosen by the same two flags as the folder, so each
                    // relative path goes into its matching media collection.
                    val collection = when {
                        image -> MediaStore.Images.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY,
                        )
                        gallery -> MediaStore.Video.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY,
                        )
                        else -> MediaStore.Downloads.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY,
                        )
                    }
                    val resolver = context.contentResolver
                    // When insert returns null, the error is thrown straight out of keep; there is
                    // no row to delete yet.
                    val created = resolver.insert(collection, values)
                        ?: error("Не удалось создать файл")
                    try {
                        resolver.openOutputStream(created)?.use { out ->
                            f.inputStream().use { it.copyTo(out) }
                        } ?: error("Нет доступа к памяти")
                        // Clearing IS_PENDING publishes the entry; this only happens after the
                        // whole file has been copied.
                        resolver.update(
                            created,
                            ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                            null, null,
                        )
                    } catch (e: Exception) {
                        // Иначе остаётся недописанная запись
                        resolver.delete(created, null, null)
                        // Rethrown after the partial row is deleted, so the caller still sees the
                        // failure.
                        throw e
                    }
                    // The handle is the content URI as a string; savedExists later queries it to
                    // check whether the user has deleted the file.
                    FileActions.Kept("${target.phonePlace} · ${target.name}", created.toString())
                }

            /**
             * Returns true only if querying the stored URI returns at least one row. A malformed
             * handle, a query exception or a null cursor all give false.
             */
            override fun savedExists(handle: String): Boolean = runCatching {
                context.contentResolver.query(
                    android.net.Uri.parse(handle),
                    arrayOf(MediaStore.MediaColumns._ID), null, null, null,
                )?.use { it.count > 0 } ?: false
            }.getOrDefault(false)

            override fun saveAs(f: java.io.File) {
                // Must be set before launch, because the result callback reads pending and treats
                // null as a cancel.
                pending = f
                saveAs.launch(target.name)
            }

            /**
             * The URI goes in both EXTRA_STREAM and clipData, and FLAG_GRANT_READ_URI_PERMISSION
             * is added, so the receiving app can read it. Any exception, such as a URI that cannot
             * be built or no matching activity, is swallowed.
             */
            override fun share(f: java.io.File) {
                runCatching {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = target.mime
                                putExtra(Intent.EXTRA_STREAM, f.uri(context))
                                clipData = ClipData.newRawUri(target.name, f.uri(context))
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            },
                            target.name,
                        ),
                    )
                }
            }

            /**
             * Returns false when building the URI or starting the chooser throws, so callers can
             * fall back.
             */
            override fun open(f: java.io.File): Boolean = runCatching {
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(f.uri(context), target.mime)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        },
                        "Открыть в…",
                    ),
                )
            }.isSuccess
        }
    }
}

/**
 * FileProvider.getUriForFile throws for files outside the provider's configured paths; share and
 * open both call this inside runCatching.
 */
private fun java.io.File.uri(context: android.content.Context): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.files", this)

@Composable
internal fun rememberRevealer(): Revealer? = null

fun RemoteFiles(context: Context, client: () -> HappierClient?): RemoteFiles =
    RemoteFiles(File(context.cacheDir, "media"), client)

fun decodeImage(f: File, maxSide: Int): ImageBitmap? =
    decodeSampled(f, maxSide)?.asImageBitmap()

/**
 * Makes two decode passes. The first reads only the dimensions; the second decodes with a
 * power-of-two inSampleSize. Example: a 5000x3000 image with maxSide 2048 goes through sample 1,
 * then 2 (2500 > 2048), then 4 (1250x750), and decodes at about 1250x750. Any decode error gives
 * null.
 */
fun decodeSampled(f: File, maxSide: Int): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, bounds)
    var sample = 1
    // When the bounds decode fails, the dimensions stay negative and the loop never runs, leaving
    // sample at 1.
    while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2
    BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()

fun prepareMediaThumbnail(source: File, target: File, maxSide: Int): Boolean {
    // Returns false without touching target when the source cannot be decoded.
    val bitmap = decodeSampled(source, maxSide) ?: return false
    return try {
        // The result is compress's success flag. Exceptions from opening or writing target
        // propagate, and the finally block still recycles the bitmap.
        FileOutputStream(target).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
    } finally {
        bitmap.recycle()
    }
}

/**
 * Lets a dialog take the full screen width and draw behind the system bars.
 */
fun fullScreenDialogProperties() = DialogProperties(
    usePlatformDefaultWidth = false,
    decorFitsSystemWindows = false,
)

/**
 * Size limit, in pixels, for the longest side of a zoomed image.
 */
val zoomedImageMaxSide: Int = 4096

@Composable
fun ViewerHost(onClose: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onClose, fullScreenDialogProperties(), content)
}

// У PdfRenderer одновременно открыта только одна страница — рендеры идут под общим замком.
@Composable
internal fun PdfPages(file: File, onOpen: () -> Unit) {
    // One Mutex per composition; every page render and the final close take it.
    val lock = remember { Mutex() }
    // Opened again only when file changes. On failure it is null and the error text is shown
    // instead of pages.
    val opened = remember(file) {
        runCatching {
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            pfd to PdfRenderer(pfd)
        }.getOrNull()
    }
    DisposableEffect(opened) {
        // Renderer is closed before the descriptor it reads from, once a running render has
        // released the lock. Errors on close are ignored.
        onDispose {
            // Runs in a new scope not tied to the composition, so closing still happens after this
            // composable has left.
            CoroutineScope(Dispatchers.IO).launch {
                lock.withLock {
                    runCatching { opened?.second?.close() }
                    runCatching { opened?.first?.close() }
                }
            }
        }
    }
    if (opened == null) {
        AppText("Не удалось открыть PDF", color = MaterialTheme.colorScheme.error)
        return
    }
    val renderer = opened.second
    val list = rememberLazyListState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Available width in pixels, used as the base bitmap width for each page.
        val width = with(LocalDensity.current) { maxWidth.roundToPx() }
        ZoomableDocument(
            Modifier.background(documentGround()),
            list,
            DOC_PAGE_MARGIN,
        ) { zoom ->
            // Высокое разрешение — только при увеличении.
            val target = (width * if (zoom >= 1.6f) 2 else 1).coerceIn(400, 2400)
            items(renderer.pageCount) { index ->
                var bitmap by remember(index) { mutableStateOf<ImageBitmap?>(null) }
                // Placeholder height-to-width ratio used to size the page slot until the page has
                // been opened.
                var ratio by remember(index) { mutableFloatStateOf(1.414f) }
                // Re-renders when target changes, for example when zoom crosses 1.6. The old
                // bitmap stays on screen until the new one replaces it.
                LaunchedEffect(index, target) {
                    bitmap = withContext(Dispatchers.IO) {
                        lock.withLock {
                            runCatching {
                                // use closes the page while the lock is still held, so only one
                                // page is ever open. Example: target 1080 with ratio 1.5 gives a
                                // 1080x1620 bitmap.
                                renderer.openPage(index).use { page ->
                                    ratio = page.height.toFloat() / page.width
                                    val output = Bitmap.createBitmap(
                                        target, (target * ratio).toInt(), Bitmap.Config.ARGB_8888,
                                    )
                                    // Белый фон под страницей
                                    output.eraseColor(Color.WHITE)
                                    // Null clip and transform scale the whole page to fill the
                                    // bitmap.
                                    page.render(
                                        output, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                                    )
                                    output.asImageBitmap()
                                }
                            }.getOrNull()
                        }
                    }
                }
                // DocumentPage receives the ratio so the slot has the page's height before the
                // bitmap exists; a failed render leaves bitmap null, so the spinner stays.
                DocumentPage(index, renderer.pageCount, zoom, ratio) {
                    val page = bitmap
                    if (page != null) {
                        Image(page, "Страница ${index + 1}", Modifier.fillMaxSize())
                    } else {
                        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                    }
                }
            }
        }
        // The counter shows the page currently in view, taken from the shared list state.
        PageCounter(list.pageInView(), renderer.pageCount, Modifier.align(Alignment.BottomCenter))
    }
}
