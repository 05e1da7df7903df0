/*
 * Records the microphone at 16 kHz mono PCM16 into a new WAV file in the cache directory. A daemon
 * thread reads 0.1 s chunks, keeps each chunk's peak and passes the samples as little-endian bytes
 * to PcmWavWriter. Each start first releases any earlier session, and stop or stopQuietly ends the
 * current one. Errors are kept in lost or in the writer's failure rather than thrown from the
 * thread, and release records a writer failure only when no read failure came first.
 */
package com.zenmerex.app.core.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.log10

class AndroidAudioRecorder(
    private val context: Context,
    private val dir: File = File(context.cacheDir, "dictation"),
    private val limitBytes: Int = 16_000 * 2 * 600 // 10 минут моно PCM16 при 16 кГц
) : AudioRecorder {

    private var record: AudioRecord? = null
    private var writer: PcmWavWriter? = null
    private var reader: Thread? = null
    @Volatile private var peak = 0
    @Volatile private var lost: String? = null
    private var startedAt = 0L
    private var currentFile: File? = null

    override val isRecording: Boolean get() = record != null
    override val file: File? get() = currentFile
    override val elapsedMs: Long get() = if (isRecording) System.currentTimeMillis() - startedAt else 0
    override val failure: String? get() = lost ?: writer?.failure

    @SuppressLint("MissingPermission")
    override fun start(): File {
        stopQuietly()
        dir.mkdirs()
        val out = File(dir, "rec-${System.currentTimeMillis()}.wav")
        val rate = 16_000
        val min = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate)
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release() // не держим микрофон
            throw IllegalStateException("микрофон занят")
        }
        val writer = try {
            PcmWavWriter(out, limitBytes)
        } catch (e: Exception) {
            rec.release() // не держим микрофон
            throw e
        }
        rec.startRecording()
        peak = 0
        lost = null
        record = rec
        this.writer = writer
        currentFile = out
        startedAt = System.currentTimeMillis()
        reader = thread(isDaemon = true, name = "dictation") {
            // порции по 0,1 с
            val shorts = ShortArray(rate / 10)
            val bytes = ByteArray(shorts.size * 2)
            while (true) {
                val n = rec.read(shorts, 0, shorts.size)
                // release nulls record before stopping it, so a negative read after that counts as
                // a normal end, and only an unexpected one sets lost.
                if (n < 0 && record === rec) {
                    lost = "Микрофон перестал отвечать — запись остановлена, записанное сохранено"
                    break
                }
                if (n <= 0) break
                var p = 0
                for (i in 0 until n) {
                    p = maxOf(p, abs(shorts[i].toInt()))
                    // The low byte comes first, so the sample 0x1234 is stored as 0x34, 0x12.
                    bytes[i * 2] = shorts[i].toByte()
                    bytes[i * 2 + 1] = (shorts[i].toInt() shr 8).toByte()
                }
                peak = p
                writer.write(bytes, 0, n * 2)
                if (writer.failure != null) break
            }
        }
        return out
    }

    override fun level(): Float {
        val p = peak
        if (p <= 0 || record == null) return 0f
        // The peak is turned into dBFS and mapped from −50..0 onto 0..1: a full-scale 32767 gives
        // 1, a peak of 327 gives about −40 dB and 0.2, and anything under −50 dB clamps to 0.
        return ((20.0 * log10(p / 32767.0) + 50.0) / 50.0).toFloat().coerceIn(0f, 1f)
    }

    override fun stop(): File? {
        if (!release()) return null
        return file?.takeIf { it.length() > 44 } // WAV-заголовок = 44 байта, без данных нечего слать
    }

    override fun stopQuietly() {
        release()
    }

    private fun release(): Boolean {
        val rec = record ?: return false
        record = null
        runCatching { rec.stop() }
        // The reader gets up to one second to finish its last write before the record and the
        // writer are released under it.
        reader?.join(1_000)
        reader = null
        runCatching { rec.release() }
        val dead = writer
        writer = null
        dead?.close()
        dead?.failure?.let { if (lost == null) lost = it }
        return true
    }
}
