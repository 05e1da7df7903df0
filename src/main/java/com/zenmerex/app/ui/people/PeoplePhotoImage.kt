/*
 * Its parameters carry the side effects: a fetched media lease goes into leaseState and stays
 * open, and GIF frames go into frames.element, so callers read both afterwards.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.GifPictures
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.acquireMedia

import kotlin.jvm.internal.Ref

/** Загружает байты фото (через медиа-цель или клиент) и возвращает первый кадр GIF либо декодированное изображение. */
internal suspend fun peoplePhotoImage(
    mediaTarget: FileTarget?,
    ref: PeopleFiles.Ref,
    requireMedia: Boolean,
    client: HappierClient,
    sessionId: String,
    frames: Ref.ObjectRef<GifPictures?>,
    memoKey: String,
    leaseState: MutableState<MediaLease?>,
): ImageBitmap {
    val bytes = if (mediaTarget == null) {
        // With no target and requireMedia set, the call fails rather than falling back to the
        // client.
        if (requireMedia) error("Сообщение недоступно")
        client.peopleFile(sessionId, ref)
    } else {
        val lease = acquireMedia(
            target = mediaTarget,
            files = null,
            maxEdgePx = 1280,
        )
        // The lease is stored before reading, so its holder can close it even if readBytes throws.
        leaseState.value = lease
        leaseState.value!!.file.readBytes()
    }
    if (ref.isGif) frames.element = GifPictures.load(memoKey, bytes, 480)
    // A GIF with no frames falls back to a still decode at 1280.
    return frames.element?.frames?.firstOrNull()
        ?: decodeImageBytes(bytes, 1280) ?: error("Фото не открылось")
}
