package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient

suspend fun createDirectoryAndOpen(
    client: HappierClient,
    mid: String,
    target: String,
    pathState: MutableState<String>,
    reloadState: MutableState<Int>,
    errorState: MutableState<String?>,
) {
    // runCatching captures every exception from createDirectory, so this function never throws.
    val res = runCatching { client.createDirectory(mid, target) }
    if (res.isSuccess) {
        pathState.value = target
        // Bumping the counter signals a reload; this happens only when creation succeeded.
        reloadState.value = reloadState.value + 1
    }
    // On failure the path is still opened; the user is told the folder is created when the chat starts.
    if (res.isFailure) {
        pathState.value = target
        errorState.value = "Папка будет создана при запуске чата"
    }
}
