package com.zenmerex.app.ui.settings

import java.io.InputStream

/**
 * A file the user picked: its name, size, its first bytes, and a way to open its full content.
 */
class PickedFile(
    val name: String,
    val size: Long,
    val head: ByteArray,
    /** (Re)opens the full byte stream. */
    val open: () -> InputStream,
)
