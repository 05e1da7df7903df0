package com.zenmerex.app.core.transfer

import com.zenmerex.app.core.net.HttpException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Устойчивая передача большого файла по кускам: неудачный кусок повторяется с того же смещения,
 * целиком файл не перекачивается. Повторяются только сбои, которые [Final] не считает постоянными,
 * с паузами [PAUSES]. Сеть скрыта за [PieceSink] и `fetch`, позицию «что уже доехало» после сбоя
 * сообщает сервер через [PieceSink.position].
 */
object Transfers {

    /** Паузы перед повторами, мс. */
    val PAUSES = longArrayOf(2_000, 5_000, 10_000, 20_000, 30_000, 60_000)

    /** Постоянная ли ошибка: такую повтор не лечит. */
    fun interface Final { fun isFinal(e: Throwable): Boolean }

    /**
     * Заливает файл размером [size] кусками [pieceBytes], возвращает смещение конца.
     *
     * Сбой при отправке куска повторяется с паузой; позиция после сбоя спрашивается у сервера через
     * [PieceSink.position], а не угадывается. [from] задаёт точку входа. Счётчик попыток сбрасывается
     * после каждого принятого куска.
     */
    suspend fun upload(
        size: Long,
        open: () -> InputStream,
        sink: PieceSink,
        pieceBytes: Int,
        from: Long = 0,
        final: Final = Final { false },
        pause: suspend (Long) -> Unit = { delay(it) },
        retrying: (Throwable) -> Unit = {},
        sent: (Long) -> Unit = {},
    ): Long {
        var offset = from
        val buf = ByteArray(pieceBytes)
        var fails = 0
        var src: InputStream? = null
        var srcAt = 0L
        try {
            while (offset < size) {
                // Поток переоткрывается, если сервер велел продолжить не с того места, где он стоит.
                val stream = src?.takeIf { srcAt == offset } ?: run {
                    src?.close()
                    open().also { skipFully(it, offset); srcAt = offset; src = it }
                }
                // This never exceeds `pieceBytes`, so it fits in an Int. For example, with size
                // 10, pieceBytes 4 and offset 8, want is 2.
                val want = minOf(pieceBytes.toLong(), size - offset).toInt()
                val got = readFully(stream, buf, want)
                if (got <= 0) {
                    // Файл сократился посреди отправки.
                    throw IOException("Файл изменился, пока отправлялся")
                }
                srcAt = offset + got
                // The piece is copied to its exact length because `buf` is overwritten by the next
                // read.
                val piece = buf.copyOf(got)
                val accepted = try {
                    sink.put(offset, piece)
                } catch (e: Exception) {
                    // Cancellation is rethrown at once so that a cancelled coroutine is never
                    // retried.
                    if (e is CancellationException || final.isFinal(e)) throw e
                    // `fails` counts consecutive failures only. With six pauses, the seventh
                    // failure in a row is rethrown.
                    if (++fails > PAUSES.size) throw e
                    retrying(e)
                    // `fails` is at least 1 here, so the first retry waits `PAUSES[0]`, which is 2
                    // s.
                    pause(PAUSES[fails - 1])
                    // Неизвестно, дошёл ли кусок: спросить позицию у сервера.
                    offset = sink.position(offset) ?: offset
                    // After a failed `put` the stream stands at `offset + got`. Unless the server
                    // reports exactly that position, the next pass reopens the file and skips to
                    // the new offset.
                    continue
                }
                offset = accepted ?: run {
                    // Ответ без смещения допустим, только если весь файл ушёл одним куском.
                    if (offset != 0L || got.toLong() != size) {
                        throw IOException("Сервер устарел и не принимает файлы по частям")
                    }
                    size
                }
                // A piece the server accepted ends the failure series, so the next failure pauses
                // for 2 s again.
                fails = 0
                sent(offset)
            }
        } finally {
            src?.close()
        }
        return offset
    }

    /**
     * Докачивает файл [part], пока [fetch] не сообщит о конце или размер не сравняется с [size].
     *
     * @param fetch один запрос, дописывающий [part] с переданного смещения; `true` — файл получен целиком.
     * @param size ожидаемый размер; `null` — размер неизвестен, и концом считается только `true` от [fetch].
     *
     * Если неудачная попытка всё же дописала байты, счётчик попыток сбрасывается. Постоянный отказ
     * ([Final]) не повторяется.
     */
    suspend fun download(
        part: File,
        size: Long?,
        fetch: suspend (from: Long) -> Boolean,
        final: Final = Final { false },
        pause: suspend (Long) -> Unit = { delay(it) },
        retrying: (Throwable, Long) -> Unit = { _, _ -> },
        progress: (Long) -> Unit = {},
    ) {
        var fails = 0
        while (true) {
            // The part file's length is the resume point, and a missing file starts from 0.
            val have = if (part.isFile) part.length() else 0L
            if (size != null && have >= size) return
            try {
                val complete = fetch(have)
                progress(part.length())
                if (complete || size != null && part.length() >= size) return
                // An incomplete but successful fetch loops again at once, without a pause.
                fails = 0
            } catch (e: Exception) {
                if (e is CancellationException || final.isFinal(e)) throw e
                // Попытка что-то докачала — такой сбой считается первым, а не продолжением серии.
                if (part.isFile && part.length() > have) fails = 0
                if (++fails > PAUSES.size) throw e
                retrying(e, PAUSES[fails - 1])
                pause(PAUSES[fails - 1])
            }
        }
    }

    /** Приёмник кусков на стороне сервера. */
    interface PieceSink {
        /** Принимает кусок с [offset] и возвращает, докуда сервер принял файл, или `null`, если смещение не сообщено. */
        @Throws(HttpException::class)
        suspend fun put(offset: Long, bytes: ByteArray): Long?

        /** Спрашивает у сервера пустым куском с [offset], докуда принят файл; `null`, если узнать не удалось. */
        suspend fun position(offset: Long): Long? = try {
            put(offset, ByteArray(0))
        } catch (e: Throwable) {
            // Позиция лишь подсказка: при ошибке продолжаем с прежнего места.
            null
        }
    }

    /** Пропускает ровно [offset] байт: один `skip` может пропустить меньше. */
    @Throws(IOException::class)
    private fun skipFully(input: InputStream, offset: Long) {
        var left = offset
        while (left > 0) {
            val skipped = input.skip(left)
            // `skip` may return 0 before the end of the stream, so 0 alone does not mean end of
            // file.
            if (skipped > 0) {
                left -= skipped
                continue
            }
            // skip не двинулся: читаем байт, чтобы отличить конец файла.
            if (input.read() < 0) throw IOException("Файл стал короче, пока отправлялся")
            // `read` consumed one byte that `skip` did not.
            left--
        }
    }

    /** Читает ровно [want] байт либо столько, сколько осталось в файле. */
    private fun readFully(input: InputStream, buf: ByteArray, want: Int): Int {
        var total = 0
        while (total < want) {
            val r = input.read(buf, total, want - total)
            if (r < 0) break
            total += r
        }
        return total
    }
}
