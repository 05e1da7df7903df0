package com.zenmerex.app.ui.chat

/** Read-stamp data: reader count and faces. onOpen → opens the list of readers. */
class ReadersLine(
    val count: Int,
    val faces: List<Pair<String, String>>,
    val onOpen: () -> Unit,
)
