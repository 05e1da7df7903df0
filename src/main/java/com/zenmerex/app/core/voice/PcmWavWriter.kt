package com.zenmerex.app.core.voice

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Writes one PCM16 WAV with a byte cap and a latched [failure] message. The header is written
 * with a zero size up front and patched on [close].
 */
internal class PcmWavWriter(
    private val file: File,
    /** Bytes of audio, past the 44-byte header, this capture stops after. */
    private val limitBytes: Int = PcmWav.LIMIT_BYTES,
) : Closeable {

    /**
     * Opening truncates the file and writes a zero-size header, so a capture that is never closed
     * still has a valid header with a wrong size.
     */
    private val out = RandomAccessFile(file, "rw").apply {
        try {
            setLength(0)
            write(PcmWav.header(0))
        } catch (e: Throwable) {
            runCatching { close() }
            throw e
        }
    }

    private var size = 0
    private var closed = false

    companion object {
        /** Message for a capture stopped at the byte cap, stated in minutes or hours. */
        fun full(limitBytes: Int): String {
            // 32,000 bytes is one second of 16 kHz 16-bit mono, so the default cap reads 10
            // minutes.
            val minutes = limitBytes / 32_000 / 60
            val length = if (minutes < 120) "$minutes минутах" else "${minutes / 60} часах"
            return "Запись остановлена на $length — длиннее записать нельзя. Всё сказанное сохранено"
        }

        /** Message for a write the storage refused. */
        const val NO_SPACE =
            "Не хватило места на устройстве — запись остановлена, записанное сохранено"
    }

    /** Latched failure message, or null when none was seen. */
    @Volatile
    var failure: String? = null
        private set

    /**
     * Writes up to the cap under the same monitor as [close], so a close never interleaves with
     * an in-flight write. Once a failure is latched, later writes are no-ops.
     */
    fun write(bytes: ByteArray, offset: Int, length: Int) {
        synchronized(this) {
            if (closed || failure != null) return
            // With a cap of 100, size 90 and length 30, this writes 10 bytes and latches the full
            // message; the bytes that fit are kept.
            val accepted = minOf(length, limitBytes - size)
            try {
                if (accepted > 0) { out.write(bytes, offset, accepted); size += accepted }
                if (accepted < length) failure = full(limitBytes)
            } catch (e: IOException) {
                failure = NO_SPACE
                // Trim the file back to the bytes actually counted.
                runCatching { out.setLength((size + PcmWav.HEADER).toLong()) }
            }
        }
    }

    override fun close() {
        synchronized(this) {
            // A second close is a no-op.
            if (closed) return
            closed = true
            // The header is patched with the counted size even after a latched failure.
            val finalized = runCatching {
                out.seek(0)
                out.write(PcmWav.header(size))
            }.isSuccess
            runCatching { out.close() }
            // A header that could not be written is reported as a full disk.
            if (!finalized && failure == null)
                failure = NO_SPACE
        }
    }
}
