package com.zenmerex.app.phonenode

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.zenmerex.app.core.reports.BugReports
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал демона: файлы `daemon-YYYY-MM-DD.log` в каталоге журналов узла.
 *
 * Файл ротируется по дате — на каждый день свой файл.
 */
object NodeLog {

    /**
     * Locale.ROOT keeps the digits ASCII, so file names sort by name in date order, which tail
     * relies on.
     */
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)

    fun today(layout: NodeLayout): File =
        File(layout.logsDir, "daemon-${day.format(Date())}.log")

    /** Дописать строку в журнал за сегодня. Best-effort. */
    fun append(layout: NodeLayout, text: String) {
        // Logging never throws: a failure to create the directory or to write drops the line.
        runCatching {
            layout.logsDir.mkdirs()
            today(layout).appendText("[${Date()}] phone-node: $text\n")
        }
    }

    /**
     * Хвост журнала — последние [lines] строк, начиная с самых новых файлов (при нехватке
     * строк добираются из прошлых дней), с маскировкой секретов.
     */
    fun tail(layout: NodeLayout, lines: Int = 300): String {
        // Date names sort lexically in date order, so descending means newest file first. A
        // missing directory gives an empty list.
        val files = layout.logsDir
            .listFiles { f -> f.isFile && f.name.startsWith("daemon-") && f.name.endsWith(".log") }
            ?.sortedByDescending { it.name } ?: emptyList()
        val out = ArrayDeque<String>()
        for (file in files) {
            // Файлы идут от новых к старым; берём с конца файла, пока не наберём нужное число.
            val content = runCatching { file.readLines() }.getOrDefault(emptyList())
            for (line in content.asReversed()) {
                if (out.size >= lines) break
                // Each file is read backwards and lines are prepended, so the result stays
                // oldest-to-newest. With lines = 3, today [a, b] and yesterday [x, y, z], the
                // result is z, a, b.
                out.addFirst(line)
            }
            if (out.size >= lines) break
        }
        return BugReports.redact(out.joinToString("\n"))
    }

    // ────────────────────── причины выхода процесса ──────────────────────

    private fun seenFile(layout: NodeLayout): File = File(layout.nodeDir, "exits-seen")

    /**
     * Дописать в журнал причины ВЫХОДА процесса узла (`…:node`) из системы
     * (`ActivityManager.getHistoricalProcessExitReasons`): краш, ОС-киллер, OOM. Это даёт
     * «почему демон исчез» даже когда он умер мгновенно и ничего не успел записать сам.
     *
     * Идемпотентно: запоминаем максимальный `timestamp` уже отражённых выходов и пишем
     * только новые — повтор вызова ничего не задублирует.
     */
    fun recordExits(context: Context, layout: NodeLayout) {
        // Exit reasons are only available from API 30, so older devices record nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // A missing or unparsable marker reads as 0, so every listed exit counts as new.
        val seen = runCatching { seenFile(layout).readText().trim().toLong() }.getOrDefault(0L)
        val exits = runCatching {
            context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 16)
        }.getOrDefault(emptyList())
        // Only exits strictly newer than the marker are kept, at most the 16 most recent the
        // system returns. They are sorted oldest first so the log reads in order.
        val fresh = exits
            .filter { it.processName.endsWith(":node") && it.timestamp > seen }
            .sortedBy { it.timestamp }
        for (e in fresh) append(layout, describe(e))
        // The marker moves only when something new was written, and only after it has been
        // appended.
        fresh.maxOfOrNull { it.timestamp }?.let {
            runCatching { seenFile(layout).writeText(it.toString()) }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    internal fun describe(e: ApplicationExitInfo): String =
        "the node's process ended at ${Date(e.timestamp)}: ${reason(e.reason)}" +
            "${e.description?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""}, " +
            "importance ${e.importance}"

    @RequiresApi(Build.VERSION_CODES.R)
    private fun reason(r: Int): String = when (r) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        else -> "UNKNOWN($r)"
    }
}
