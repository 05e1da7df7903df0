/*
 * Copies an OkHttp response body into a file from byte offset at, returns the file's final length,
 * and reports progress after each further MiB and once at the end.
 */
package com.zenmerex.app.core.net

import kotlinx.coroutines.ensureActive
import okhttp3.Response
import java.io.File
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext

suspend fun Response.appendTo(part: File, at: Long, progress: (Long) -> Unit): Long {
    var written = at
    var lastBeat = 0L
    RandomAccessFile(part, "rw").use { out ->
        out.setLength(at)
        out.seek(at)
        val input = checkNotNull(body).byteStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            // The cooperative-cancellation point.
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            written += read
            // lastBeat starts at 0, not at, so when at is already 1 MiB or more, progress is
            // reported after the first read.
            if (written - lastBeat >= 1024 * 1024) {
                progress(written)
                lastBeat = written
            }
        }
    }
    progress(written)
    return written
}
