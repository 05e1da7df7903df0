package com.zenmerex.app.ui.people

import java.io.File

/** A finished file with its display name and MIME type. */
class ReadyFile(
    val file: File,
    val name: String,
    val mime: String?,
    val done: () -> Unit = {},
)
