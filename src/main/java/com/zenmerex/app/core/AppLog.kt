package com.zenmerex.app.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Диагностический лог-буфер приложения — кольцо последних строк.
 *  На Android записи дополнительно уходят в `sink` (см. ZenmeRexApp.onCreate). */
object AppLog {
    /**
     * Holds at most 500 lines, dropping the oldest first. Each message is cut to 500 characters.
     */
    private val buf = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside synchronized(this).
     */
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** Внешний сток записей; буфер от него не зависит, по умолчанию null. */
    @Volatile var sink: ((level: String, tag: String, msg: String, err: Throwable?) -> Unit)? = null

    private fun add(level: String, tag: String, msg: String) {
        synchronized(this) {
            if (buf.size >= 500) buf.removeFirst()
            buf.addLast("${fmt.format(Date())} $level/$tag: ${msg.take(500)}")
        }
    }

    fun i(tag: String, msg: String) {
        add("I", tag, msg)
        // Sink failures are swallowed so logging never throws to the caller. The buffer already
        // holds the line.
        try { sink?.invoke("I", tag, msg, null) } catch (_: Throwable) {}
    }

    fun w(tag: String, msg: String, e: Throwable? = null) {
        // The buffer gets the exception class and message as text, while the sink receives the
        // throwable itself.
        val suffix = if (e == null) "" else " — ${e::class.simpleName}: ${e.message}"
        add("W", tag, msg + suffix)
        try { sink?.invoke("W", tag, msg, e) } catch (_: Throwable) {}
    }

    /**
     * Returns a copy so callers can iterate while other threads keep logging.
     */
    fun snapshot(): List<String> = synchronized(this) { buf.toList() }
}
