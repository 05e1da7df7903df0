package com.zenmerex.app.core

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Крашлог: каждый процесс пишет в папку свой `last-crash*.txt` (различимый суффиксом процесса),
 *  а следующий запуск переносит его в [AppLog] через [report]. */
object CrashLog {
    /** Максимум строк стека, переносимых в AppLog. */
    const val MAX_LINES: Int = 60

    /** Предел длины файла крашлога. */
    private const val MAX_CHARS = 65536

    private const val PREFIX = "last-crash"

    /** Длина куска, на которые режутся длинные строки стека при переносе в AppLog. */
    private const val PIECE = 400

    /** Пишет строку про время/сборку/процесс/поток плюс полный стек в файл процесса. */
    fun write(dir: File, version: String, thread: String, e: Throwable, now: Long = System.currentTimeMillis(), process: String? = null) {
        // The handler may run before the directory was ever created.
        dir.mkdirs()
        val who = if (process != null) "процесс $process · " else ""
        val r = buildString {
            append(SimpleDateFormat("dd.MM HH:mm:ss", Locale.US).format(Date(now)))
            append(" · $version · $who")
            append("поток $thread")
            append('\n')
            append(e.stackTraceToString())
        }
        // Each process has its own file: "last-crash.txt" or, for node, "last-crash-node.txt". A
        // later crash in the same process overwrites the earlier one.
        File(dir, "$PREFIX${process?.let { "-$it" } ?: ""}.txt").writeText(r.take(MAX_CHARS))
    }

    /** Переносит сохранённые крашлоги (от старых к новым) в AppLog и удаляет файлы.
     *  Возвращает true, если хоть один непустой отчёт был перенесён. */
    fun report(dir: File, closed: Boolean = true): Boolean {
        var any = false
        // A missing or unreadable directory yields null, so the result is false.
        val f = dir.listFiles { n -> n.name.startsWith(PREFIX) && n.name.endsWith(".txt") } ?: return false
        // Oldest first, so AppLog shows the crashes in the order they happened.
        f.sortedBy { it.lastModified() }.forEach { file ->
            val lines = runCatching { file.readLines() }.getOrDefault(emptyList()).filter { it.isNotBlank() }
            // Deleted before the contents are checked, so empty or unreadable files are removed
            // too.
            file.delete()   // даже пустой файл не хранится вечно
            if (lines.isEmpty()) return@forEach
            any = true
            val title = if (closed)
                "приложение закрылось с ошибкой: "
            else
                "необработанная ошибка в прошлом запуске: "
            AppLog.w("Crash", title + lines.first())
            // Long lines are split into 400-character pieces, so 1000 characters become
            // 400+400+200. At most 60 pieces follow the title.
            lines.drop(1).flatMap { it.trimEnd().chunked(PIECE) }.take(MAX_LINES).forEach { s -> AppLog.w("Crash", s) }
        }
        return any
    }
}
