package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.image.AvatarSizes
import com.zenmerex.app.core.image.Pixels
import com.zenmerex.app.core.image.RemotePhotos
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.LruMap
import com.zenmerex.app.ui.assistants.decodePixels
import com.zenmerex.app.ui.assistants.rememberAvatarImage
import com.zenmerex.app.ui.assistants.toImageBitmap

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps a person id to their photo URL. The default empty map means nobody has an assigned photo.
 */
val LocalPersonAvatars = compositionLocalOf<Map<String, String>> { emptyMap() }

/** Снимок «мой профиль + назначенное фото» (null пока не подключились). */
val LocalMyFace = compositionLocalOf<MyFace?> { null }

/** My account + its assigned photo. Null until we connect; `photo` is null
 *  while the avatars map has no entry for my id. */
@Composable
fun rememberMyFace(client: HappierClient): MyFace? {
    val me = client.me.collectAsState().value
    val avatars = client.avatars.collectAsState().value
    return remember(me, avatars) {
        me?.let { MyFace(it.id, it.name, avatars[it.id]) }
    }
}

/** Decoded face pixels per photo URL, PHOTO_FACE per side — one decode serves
 *  any on-screen face size. */
private const val PHOTO_FACE = 256
internal val photos = ConcurrentHashMap<String, Pixels>()
/** Face bitmaps keyed by "side@url", so decode and scale happen once. */
private val faces = ConcurrentHashMap<String, ImageBitmap>()

/**
 * Небольшой LRU уже декодированных фото, ключ — «maxSide@url».
 * Доступ только под synchronized: сама карта не потокобезопасна.
 */
private val pictures = object : LruMap<String, ImageBitmap>(8) {
    // Returning true once a fifth entry is added drops the eldest, so at most four bitmaps stay
    // cached.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 4
}

/** Мой круглый аватар по моему id: дефолт сразу, назначенное фото поверх него. */
@Composable
fun MyAvatar(size: Dp) {
    val me = LocalMyFace.current
    // With `+`, my photo overrides any entry already provided for my id.
    val faces = if (me?.photo != null) LocalPersonAvatars.current + (me.id to me.photo) else LocalPersonAvatars.current
    CompositionLocalProvider(LocalPersonAvatars provides faces) {
        // A blank or missing name falls back to "Я", and a missing id becomes an empty string.
        PersonAvatar(me?.name?.takeIf { it.isNotBlank() } ?: "Я", me?.id.orEmpty(), size)
    }
}

/** Подкладывает байты для фиктивных ссылок `https://preview.invalid/…`; прочие ссылки игнорируются. */
fun seedPreviewPhoto(url: String, bytes: ByteArray) {
    if (url.startsWith("https://preview.invalid/")) PreviewPictures.bytes[url] = bytes
}

/**
 * Фото по ссылке, уменьшенное до [maxSide]. Ссылки на собственных ассистентов
 * рисуются из ассетов; остальные берутся из LRU, байтов превью или сети.
 */
@Composable
fun rememberRemotePicture(url: String?, maxSide: Int = 1280): ImageBitmap? {
    // Assistant links skip the cache and network. The side is capped, so the default 1280 becomes
    // 512.
    OwnAssistants.packOf(url)?.let { return assistantFace(it, minOf(maxSide, 512)) }
    // The size is part of the key, so one URL at two sizes caches twice, as "1280@url" and
    // "512@url".
    val key = url?.let { "$maxSide@$it" }
    var image by remember(key) { mutableStateOf(key?.let { synchronized(pictures) { pictures[it] } }) }
    LaunchedEffect(key) {
        // A cache hit or a null URL leaves nothing to fetch.
        if (url == null || key == null || image != null) return@LaunchedEffect
        image = withContext(Dispatchers.IO) {
            val bytes = PreviewPictures.bytes[url] ?: RemotePhotos.bytes(url, { path -> Http.getBytes(path, null) })
            // Undecodable bytes give null instead of throwing, and nothing is stored.
            bytes?.let { runCatching { decodeImageBytes(it, maxSide) }.getOrNull() }
        }?.also { synchronized(pictures) { pictures[key] = it } }
    }
    return image
}

/**
 * Лицо размером [side]: пиксели декодируются один раз до PHOTO_FACE,
 * затем масштабируются под нужный размер.
 */
@Composable
fun rememberRemoteImage(url: String?, side: Int): ImageBitmap? {
    OwnAssistants.packOf(url)?.let { return assistantFace(it, side) }
    val key = url?.let { "$side@$it" }
    var image by remember(key) { mutableStateOf(key?.let { faces[it] }) }
    LaunchedEffect(key) {
        if (url == null || key == null || image != null) return@LaunchedEffect
        image = withContext(Dispatchers.IO) {
            // Keyed by URL alone, because one PHOTO_FACE decode serves every side. A later side
            // only rescales cached pixels.
            val viewport = photos[url]
                ?: (PreviewPictures.bytes[url] ?: RemotePhotos.bytes(url, { path -> Http.getBytes(path, null) }))
                    ?.let { bytes ->
                        runCatching { decodePixels(bytes, PHOTO_FACE)?.let { AvatarSizes.face(it, PHOTO_FACE) } }
                            .getOrNull()?.also { photos[url] = it }
                    }
            // Scales the 256-pixel face to the requested side, for example 256 to 48. A failure
            // yields null and caches nothing.
            viewport?.let { runCatching { AvatarSizes.face(it, side).toImageBitmap() }.getOrNull() }
        }?.also { faces[key] = it }
    }
    return image
}

/** Лицо ассистента из ассетов пакета; пустой пакет — без картинки. */
@Composable
private fun assistantFace(pack: String, side: Int): ImageBitmap? =
    if (pack.isBlank()) null else rememberAvatarImage(AssistantAvatars.assetPaths(pack), side)

/** Лента фото человека; пересоздаётся при смене списка [urls]. */
@Composable
fun rememberProfileGallery(urls: List<String>): ProfileGallery =
    remember(urls) { ProfileGallery(urls) }

/** Текущее фото ленты; следующее подгружается заранее. */
@Composable
fun rememberGalleryPicture(gallery: ProfileGallery): ImageBitmap? {
    val front = rememberRemotePicture(gallery.urls.getOrNull(gallery.index))
    // The result is discarded. This call only warms the cache for the next photo. Past the end of
    // the list the URL is null, and the call does nothing.
    rememberRemotePicture(gallery.urls.getOrNull(gallery.index + 1))
    // Листание не должно теряться сетью: последнее показанное фото остаётся на экране,
    // пока следующее грузится.
    val last = remember(gallery) { mutableStateOf<ImageBitmap?>(null) }
    // Only a loaded photo replaces the last one. A new gallery starts with none.
    LaunchedEffect(front) {
        if (front != null) last.value = front
    }
    return front ?: last.value
}

/**
 * Лента фото человека и текущее фото. [hide] — ссылки, которые не показывать.
 */
@Composable
fun rememberPersonPhotos(
    client: HappierClient,
    id: String,
    hide: Set<String> = emptySet(),
): Pair<ProfileGallery, ImageBitmap?> {
    val face = LocalPersonAvatars.current[id]
    val fetched = client.photos.collectAsState().value[id]
    val feed = remember(face, fetched, hide) {
        // Ленту берём, только если её первое фото — текущее лицо; иначе одно лицо.
        val list = fetched?.map { it.url }?.takeIf { it.firstOrNull() == face } ?: listOfNotNull(face)
        // Removes every occurrence of each hidden URL, so the feed can end up empty.
        list - hide
    }
    val gallery = rememberProfileGallery(feed)
    return gallery to rememberGalleryPicture(gallery)
}
