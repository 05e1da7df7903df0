package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory

/** Maps a row index to its content type — [contentType] applied to the row's record. */
private class ForgetRecordContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ForgetMemory.Record>,
) : (Int) -> Any? {
    /**
     * This follows the same index rule as the key: items must cover every requested row index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
