package com.zenmerex.app.ui.people

import java.io.File

/** Всегда отказывает: файл ещё отправляется. */
private class PendingFileSend {
    /**
     * Never calls send; every call throws IllegalStateException through error().
     */
    suspend operator fun invoke(send: (File) -> File): File =
        error("ещё отправляется")
}
