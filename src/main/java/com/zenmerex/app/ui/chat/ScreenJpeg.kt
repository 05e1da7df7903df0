package com.zenmerex.app.ui.chat

import com.zenmerex.app.ui.common.ScreenCapture
import com.zenmerex.app.ui.people.encodeJpeg

/** Chụp màn hình rồi mã hóa JPEG chất lượng 80; null nếu không chụp được. */
private suspend fun screenJpeg(target: Any): ByteArray? =
    ScreenCapture.take(target)?.let { encodeJpeg(it, 80) }
