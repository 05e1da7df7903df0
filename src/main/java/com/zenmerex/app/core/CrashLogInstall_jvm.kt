package com.zenmerex.app.core

import java.io.File

fun CrashLog.install(dir: File, version: String, process: String?) {
    // The previous handler is captured before replacement so it still runs after the file is
    // written.
    val chain = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { th, t ->
        try {
            write(dir, version, th.name, t, process = process)
        } catch (_: Throwable) {
            // запись крашлога ни при каких условиях не валит само обрушение дальше
        }
        // Runs even when write failed.
        chain?.uncaughtException(th, t)  // передаём прежнему обработчику
    }
}
