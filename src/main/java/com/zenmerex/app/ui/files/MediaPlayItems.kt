package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.common.WindowWidth
import com.zenmerex.app.ui.common.windowClass

internal fun playItemOf(
    t: FileTarget,
    files: RemoteFiles?,
    at: Long = 0,
    kind: PlayKind? = null,
): PlayItem? {
    // An explicit kind wins; if none is given and none can be derived, there is nothing to play.
    val playKind = kind ?: PlayKind.file(t.name, t.mimeType) ?: return null
    val isRound = playKind == PlayKind.Round
    // Round items skip the audio check.
    if (!isRound && !AudioTags.isAudio(t.name, t.mimeType)) return null
    val isVoice = playKind == PlayKind.Voice
    // Identity of an audio attachment that comes from a chat message.
    val musicKey = t.media?.let { m ->
        m.handle.source?.let { src ->
            "music:${src.chat.accountId}:${src.chat.id}:${src.idKind}:${src.id}:${m.handle.id.value}"
        }
    }
    // Round and voice items always use this key; without media, path and size identify the file.
    val fallbackKey = t.media?.let { m -> "media:${m.handle}:${m.version}" }
        ?: "file:${t.machineId}:${t.path}:${t.sizeBytes}"
    // A changed file gets a new version, so keys built from an older version no longer match.
    val versionedKey =
        (if (isRound || isVoice) null else t.media?.let { "${musicKey ?: it.handle.id.value}:${it.version}" })
            ?: fallbackKey
    // Chat music keeps the same item key across file versions; cacheKey still carries the
    // version.
    val itemKey = if (!isRound && !isVoice && musicKey != null) musicKey else versionedKey
    return PlayItem(
        id = itemKey,
        kind = when {
            isRound -> PlayKind.Round
            isVoice -> PlayKind.Voice
            else -> PlayKind.Music
        },
        name = t.name,
        title = t.name,
        subtitle = if (isVoice) "Голосовое" else null,
        chat = t.sessionId,
        source = t.media?.handle?.source?.chat,
        at = at,
        available = t.media?.available ?: { true },
        cacheKey = versionedKey,
    ) { transform ->
        // The media lease is held only while the transform runs.
        acquireMedia(t, files).use { lease -> transform(lease.file) }
    }
}

/** Builds the open action for a message's file: images may open in the in-app gallery,
 *  everything else goes to the regular file opener. */
@Composable
fun rememberOpenAmong(images: List<FileTarget>): (FileTarget) -> Unit {
    val openFile = LocalOpenFile.current
    val openGallery = LocalOpenGallery.current
    val chatGallery = LocalChatGallery.current
    val wide =
        windowClass().width >= WindowWidth.Medium
    // Rebuilt when the width class, openers, gallery or image list change.
    return remember(wide, chatGallery, images, openGallery, openFile) {
        { target ->
            // Wide layouts may resolve to a whole-conversation gallery + start
            // index; otherwise the local image set is used.
            val nav = if (wide) chatGallery?.invoke(target) else null
            val index = images.indexOf(target)
            when {
                openGallery != null && nav != null ->
                    openGallery(nav.first, nav.second)
                // A lone image, or one not in the list (index -1), goes to the file opener
                // instead.
                openGallery != null && images.size > 1 && index >= 0 ->
                    openGallery(images, index)
                else -> openFile(target)
            }
        }
    }
}
