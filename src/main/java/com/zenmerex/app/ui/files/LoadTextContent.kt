/*
 * Fills the text and truncated states from one bounded read of the file.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileInputStream

/**
 * 读纯文本（≤512KB，多读 1 字节用来判定超限截断）。
 * 超出上限只截前缀展示（[truncated]）。
 */
internal fun loadTextContent(
    f: File,
    truncated: MutableState<Boolean>,
    text: MutableState<String>,
) {
    val bytes = FileInputStream(f).use { readNBytesCompat(it, 524288 + 1) }
    truncated.value = bytes.size > 524288
    // Up to 524288 bytes are decoded, and malformed UTF-8, such as a character split at the limit,
    // is replaced rather than throwing.
    text.value = bytes.decodeToString(0, minOf(bytes.size, 524288), false)
}
