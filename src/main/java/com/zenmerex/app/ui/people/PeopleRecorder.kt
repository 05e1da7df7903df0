package com.zenmerex.app.ui.people

import java.io.File

/** Запись голосовых сообщений People. */
interface PeopleRecorder {
    val recording: Boolean
    fun elapsedMs(): Long
    fun level(): Float
    /**
     * Only stop hands back a result file; start and cancel return nothing.
     */
    fun start()
    /** Останавливает запись и отдаёт файл с результатом. */
    fun stop(): File?
    fun cancel()
    fun withMicrophone(begin: () -> Unit)
}
