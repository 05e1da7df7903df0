package com.zenmerex.app.ui.notes

import java.io.File

/** A note file read as plain text, or an empty string when it cannot be read. */
internal fun readNoteFileText(file: File): String = runCatching { file.readText() }.getOrDefault("")
