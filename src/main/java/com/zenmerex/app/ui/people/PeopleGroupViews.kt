package com.zenmerex.app.ui.people

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.LruMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val ASSISTANT = "assistant:"

/**
 * Кэш декодированных фото групп по ключу «блоб@размер»; хранит не больше 48 записей.
 * Доступ — под synchronized на самом кэше.
 */
private val groupPictures = object : LruMap<String, ImageBitmap>(16) {
    // Eviction keeps at most 48 decoded pictures; the oldest entry goes once a put makes the size
    // 49.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) =
        size > 48
}

/** Фото группы по [ref]; null, пока не загружено или если загрузить не удалось.
 *  [side] — размер декода в пикселях; до 200 px включительно используется малый вариант
 *  с общим ключом кэша. */
@Composable
fun rememberGroupPicture(
    client: HappierClient,
    sessionId: String,
    ref: PeopleFiles.Ref?,
    side: Int,
): ImageBitmap? {
    val small = side <= 200
    // Every side up to 200 px shares one "blob@s" entry: sides 120 and 180 both use "x@s", while
    // 300 uses "x@300".
    val key = ref?.let { "${it.blob}@${if (small) "s" else side}" }
    // Keyed on key, so a new photo or size restarts from the cached value, or null if it is not
    // cached yet.
    var bitmap by remember(key) { mutableStateOf(key?.let { synchronized(groupPictures) { groupPictures[it] } }) }
    LaunchedEffect(key) {
        // A cache hit needs no load.
        if (ref == null || key == null || bitmap != null) return@LaunchedEffect
        val loaded = withContext(Dispatchers.Default) { loadGroupPicture(small, ref, client, sessionId, side) }
        // Only successful loads are cached, so a failed load is retried when the key next enters
        // composition.
        if (loaded != null) synchronized(groupPictures) { groupPictures[key] = loaded }
        bitmap = loaded
    }
    return bitmap
}

/**
 * Аватарка чата: для «Сохранённого» — [SavedAvatar], иначе — [PersonAvatar], которому у группы
 * передаётся её фото ([rememberGroupPicture]).
 */
@Composable
fun ChatAvatar(client: HappierClient, info: SessionInfo?, name: String, toneId: String, size: Dp) {
    val settings by client.accountSettings.collectAsState()
    if (info != null && People.isSaved(info, settings)) {
        SavedAvatar(size); return
    }
    // Only groups have a photo ref; for other chats, or a null info, no picture is loaded.
    val ref = info?.takeIf { People.isGroup(it) }?.let { PeopleGroups.photo(it.metadata) }
    PersonAvatar(
        name, toneId, size,
        rememberGroupPicture(client, info?.id ?: "", ref, with(LocalDensity.current) { size.roundToPx() }),
    )
}

/** Фото группы из JPEG: размеры берутся из декода (≤4096), превью — 160px в JPEG q82;
 *  null, если JPEG не декодируется. */
fun groupPhotoOf(jpeg: ByteArray): HappierClient.GroupPhoto? {
    val bmp = decodeImageBytes(jpeg, 4096) ?: return null
    // A failed preview decode leaves the preview null but still returns the photo.
    val preview = decodeImageBytes(jpeg, 160)?.let { encodeJpeg(it, 82) }
    return HappierClient.GroupPhoto(jpeg, thumb = preview ?: ByteArray(0), width = bmp.width, height = bmp.height)
}

/** Выбор фото группы: готовое фото уходит в [onPhoto], ошибки — в [onError],
 *  [onPreparing] сообщает о подготовке фото. */
@Composable
fun rememberGroupPhotoChoice(
    hasPhoto: Boolean,
    onPhoto: (HappierClient.GroupPhoto) -> Unit,
    onRemove: () -> Unit,
    onError: (String) -> Unit,
    onPreparing: (Boolean) -> Unit = {},
): PhotoChoice {
    val scope = rememberCoroutineScope()
    val launch: (suspend () -> ByteArray) -> Unit = remember(scope, onPreparing, onPhoto, onError) {
        { make ->
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                runGroupPhotoChoice(onPreparing, onPhoto, onError, make)
            }
        }
    }
    return rememberPhotoChoice(hasPhoto, "Фото группы", onRemove, launch)
}

/** Makes the group photo from the picked bytes; [onPreparing] brackets the work, failures go to [onError]. */
private suspend fun runGroupPhotoChoice(
    onPreparing: (Boolean) -> Unit,
    onPhoto: (HappierClient.GroupPhoto) -> Unit,
    onError: (String) -> Unit,
    make: suspend () -> ByteArray,
) {
    onPreparing(true)
    try {
        val photo = withContext(Dispatchers.Default) { groupPhotoOf(make()) }
        if (photo == null) onError("Эту картинку не получилось прочитать") else onPhoto(photo)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(com.zenmerex.app.core.net.ErrorText.of(e, "Фото не получилось"))
    } finally {
        onPreparing(false)
    }
}
