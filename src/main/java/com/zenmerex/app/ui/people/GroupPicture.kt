package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.ImageBitmap

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient

/**
 * A Happier group picture as a bitmap. Small pictures use the reference's
 * thumbnail bytes when present; otherwise the file is fetched via
 * [HappierClient.peopleFile]. Small pictures are decoded at 200 px, others at
 * [side]. Null on any failure, so callers render their fallback.
 */
internal suspend fun loadGroupPicture(
    small: Boolean,
    ref: (PeopleFiles.Ref),
    client: HappierClient,
    sessionId: String?,
    side: Int,
): ImageBitmap? {
    // Only small pictures try the thumbnail. A missing thumbnail or a failed fetch falls through,
    // and the function returns null.
    val bytes = (if (small) ref.thumbBytes() else null)
        ?: runCatching { client.peopleFile(sessionId, ref) }.getOrNull()
        ?: return null
    // Undecodable bytes also give null, so callers render their fallback.
    return runCatching {
        decodeImageBytes(bytes, maxSide = if (small) 200 else side)
    }.getOrNull()
}
