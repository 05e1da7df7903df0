package com.zenmerex.app.ui.files

import com.zenmerex.app.core.model.FileKind
import java.io.File

/** One item the media list can show; [local] defaults to the target's local path. */
class ChatMediaItem(
    val key: Any,
    val name: String,
    val kind: FileKind,
    val size: Long?,
    val target: FileTarget?,
    val local: File? = target?.localPath?.let(::File),
    val failure: String? = null,
    val detail: String? = null,
)
