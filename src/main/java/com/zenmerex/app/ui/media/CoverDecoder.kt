package com.zenmerex.app.ui.media

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.ui.people.decodeImageBytes

/** 解码封面字节（复用联系人头像的字节解码，失败返回 null）。 */
/**
 * Any exception from decoding becomes null, so callers need no try.
 */
internal suspend fun decodeCover(bytes: ByteArray): ImageBitmap? =
    runCatching { decodeImageBytes(bytes, 256) }.getOrNull()
