package com.zenmerex.app.platform

import java.io.File

/** Writes [bytes] to a temporary sibling of [file], then moves it over [file]. */
fun writeReplacing(file: File, bytes: ByteArray, suffix: String = ".tmp") {
    file.parentFile?.mkdirs()
    // The temporary file sits next to the target, e.g. data.json becomes data.json.tmp, so the
    // move stays on one filesystem.
    val tmp = File(file.path + suffix)
    try {
        tmp.writeBytes(bytes)
        moveReplacing(tmp, file, true)
    } catch (e: Throwable) {
        // On any failure the temporary file is removed and the error rethrown.
        tmp.delete()
        throw e
    }
}

/** [text] as UTF-8, written like the [ByteArray] overload. */
fun writeReplacing(file: File, text: String, suffix: String = ".tmp") =
    writeReplacing(file, text.encodeToByteArray(), suffix)
