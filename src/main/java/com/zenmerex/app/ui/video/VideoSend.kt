package com.zenmerex.app.ui.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.people.PeopleFiles
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.concurrent.CancellationException

/** Подготовка отправляемого видео: сжимаем, если это что-то даст, и отдаём
 *  сжатый файл. Сжатые версии лежат рядом с исходником, рядом с каждой —
 *  метка `.done`. Если сжатие не получилось или не помогло — шлём исходник. */
object VideoSend {
    /** Качество сжатия по умолчанию для [prepare]. */
    @Volatile var quality: VideoQuality = VideoQuality.P720

    /** Подписи о ходе сжатия, по пути файла. */
    private val _notes = MutableStateFlow<Map<String, String>>(emptyMap())
    val notes: StateFlow<Map<String, String>> = _notes

    /** Сигнатуры (путь|размер|дата) файлов, которые не удалось сжать, —
     *  чтобы не пробовать их снова. */
    private val failed = MutableStateFlow<Set<String>>(emptySet())

    /** Сжимать стоит, только если это что-то даст: файл не меньше 4 МБ и
     *  кадр крупнее целевого или битрейт больше целевого в полтора раза. */
    fun worthIt(probe: VideoProbe, size: Long, quality: VideoQuality): Boolean {
        // Zero duration would divide by zero below; an unknown frame size gives nothing to
        // compare.
        if (probe.width <= 0 || probe.height <= 0 || probe.durationMs <= 0) return false
        // 4 shl 20 is 4 MiB, or 4_194_304 bytes.
        if (size < 4 shl 20) return false
        // Bytes and ms to bits per second: 10_485_760 bytes over 20_000 ms gives 4_194_304, above
        // the 720p threshold of 3_750_000.
        val bitrate = size * 8_000 / probe.durationMs
        return minOf(probe.width, probe.height) > quality.shortSide ||
            bitrate > quality.bitrate * 3 / 2
    }

    /** Подпись, когда видео уходит несжатым, с его размером. */
    fun fallbackNote(size: Long): String =
        "Видео не сжалось — отправляю как есть, ${PeopleFiles.sizeLabel(size)}"

    /** Сигнатура файла: путь, размер и дата изменения. */
    private fun failureKey(file: File) = "${file.path}|${file.length()}|${file.lastModified()}"

    /** Сжатый файл — если он уже есть или вышел сейчас; null — если слать
     *  исходник. [encode] подменяет кодер. */
    suspend fun prepare(
        file: File,
        quality: VideoQuality = VideoSend.quality,
        progress: (Float) -> Unit = {},
        onNote: (String) -> Unit = {},
        probe: (File) -> VideoProbe? = { probeVideo(it, 1) },
        encode: suspend (File, File, VideoQuality, (Float) -> Unit) -> Compressed = ::compressVideo,
    ): File? {
        // Готовое сжатие любого качества берём сразу.
        for (q in VideoQuality.entries) {
            // A finished file of any quality counts, even if the requested one differs.
            val f = File(file.parentFile, "${file.name}.${q.id}.mp4")
            val done = File(file.parentFile, "${file.name}.${q.id}.done")
            // Only the .done marker proves the encode finished; an .mp4 alone may be partial.
            if (f.isFile && done.isFile) return f
        }
        // The same path, size and date failed before, so skip the encoder and send the original.
        if (failureKey(file) in failed.value) {
            val note = fallbackNote(file.length())
            _notes.update { it + (file.path to note) }
            onNote(note)
            return null
        }
        // Clear a stale note before a new attempt.
        _notes.update { it - file.path }
        val probe = probe(file) ?: return null
        if (!worthIt(probe, file.length(), quality)) return null
        val out = File(file.parentFile, "${file.name}.${quality.id}.mp4")
        val done = File(file.parentFile, "${file.name}.${quality.id}.done")
        if (out.isFile && done.isFile) return out

        // An .mp4 without .done is leftover from an interrupted run.
        out.delete()
        val made = try {
            encode(file, out, quality) { p ->
                progress(p)
                _notes.update { it + (file.path to "Сжимаем видео: ${(p.coerceIn(0f, 1f) * 100).toInt()}%") }
            }
        } catch (e: CancellationException) {
            // отменили: недописанное выбросить
            out.delete()
            _notes.update { it - file.path }
            throw e
        } catch (t: Throwable) {
            AppLog.w("Video", "the encoder failed", t)
            Compressed.Failed
        }
        // сжатое берём, только если оно вышло и меньше исходника
        return if (made == Compressed.Made && out.isFile && out.length() != 0L && out.length() < file.length()) {
            _notes.update { it - file.path }
            // The marker is written last, so a crash before it leaves the .mp4 to be redone.
            done.writeText(quality.id)
            out
        } else {
            out.delete()
            // подпись и пометка о сбое — только когда кодер не справился
            val note = if (made == Compressed.Failed) fallbackNote(file.length()) else null
            // Only encoder failures are remembered; an output that came out too large may be
            // encoded again.
            if (note != null) failed.update { it + failureKey(file) }
            _notes.update { if (note != null) it + (file.path to note) else it - file.path }
            note?.let(onNote)
            null
        }
    }

    /** Файл больше не нужен: убрать его подписи, пометки о сбое и сжатые версии. */
    fun done(file: File) {
        _notes.update { it - file.path }
        // The "path|" prefix drops every signature of this path, whatever its size or date.
        failed.update { f -> f.filterNot { it.startsWith("${file.path}|") }.toSet() }
        for (q in VideoQuality.entries) {
            File(file.parentFile, "${file.name}.${q.id}.mp4").delete()
            File(file.parentFile, "${file.name}.${q.id}.done").delete()
        }
    }
}
