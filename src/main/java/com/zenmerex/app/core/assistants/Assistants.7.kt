package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonObject

object Assistants {

    // Line range of the `## ` section that starts with the given heading line
    // (heading excluded, up to the next `## ` heading or the end). Null if the heading is missing.
    private fun section(lines: List<String>, heading: String): IntRange? {
        val start = lines.indexOfFirst { it.trim() == heading }.takeIf { it >= 0 } ?: return null
        val from = start + 1
        // Only a line that begins with "## " ends the section. Heading at index 2 and next one at
        // 5 gives 3 until 5.
        val end = (from until lines.size).firstOrNull { lines[it].startsWith("## ") }
        return from until (end ?: lines.size)
    }

    /**
     * A missing array counts as not done.
     */
    fun actionToolsDone(settings: JsonObject?, key: String): Boolean =
        (settings["homeagentAssistantsV1"]["actionToolsDone"].arr ?: emptyList())
            .any { it.str == key }

    fun withActionToolsDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "actionToolsDone", key)

    // MARK: actions task-only contract — task + facts + limit constraints.
    private const val TASK_ONLY_BULLET =
        "- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом."
    private const val LIMITS_AWARENESS_BULLET =
        "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку."

    fun taskOnlyDone(settings: JsonObject?, key: String): Boolean =
        (settings["homeagentAssistantsV1"]["taskOnlyDone"].arr ?: emptyList())
            .any { it.str == key }

    fun withTaskOnlyDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "taskOnlyDone", key)

    // Inserts the task-only bullet right after the limits-awareness bullet.
    // Null if the task-only bullet is already there or the limits bullet is missing.
    fun withTaskOnlyBullet(text: String): String? {
        // A CRLF anywhere makes the whole output CRLF, so mixed line endings come back uniform.
        // The bullet constants use bare \n.
        val crlf = text.contains("\r\n"); val t = text.replace("\r\n", "\n")
        if (!t.contains(TASK_ONLY_BULLET) && t.contains(LIMITS_AWARENESS_BULLET)) {
            // Replaces every occurrence, so each copy of the limits bullet gets its own task-only
            // bullet after it.
            val out = t.replace(LIMITS_AWARENESS_BULLET, "$LIMITS_AWARENESS_BULLET\n$TASK_ONLY_BULLET")
            return if (crlf) out.replace("\n", "\r\n") else out
        }
        return null
    }

    // MARK: work folder contract — the bullet about which folder to hand an agent.
    private const val WEBUI_WORKFOLDER_BULLET = "- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит."

    // Inserts the work-folder bullet after the task-only bullet, or after the
    // limits-awareness bullet if the former is missing. Null if already present
    // or neither anchor line is found.
    fun withWorkFolderBullet(text: String): String? {
        val crlf = text.contains("\r\n"); val t = text.replace("\r\n", "\n")
        if (t.contains(WEBUI_WORKFOLDER_BULLET)) return null
        val lines = t.split("\n")
        // The task-only bullet is tried first so the work-folder bullet lands below it. Only a
        // whole line matches; trailing spaces are ignored.
        val idx = listOf(TASK_ONLY_BULLET, LIMITS_AWARENESS_BULLET).firstNotNullOfOrNull { anchor ->
            lines.indexOfFirst { it.trimEnd() == anchor }.takeIf { it >= 0 }
        } ?: return null
        // Inserts only after the first matching line.
        val out = (lines.take(idx + 1) + WEBUI_WORKFOLDER_BULLET + lines.drop(idx + 1)).joinToString("\n")
        return if (crlf) out.replace("\n", "\r\n") else out
    }

    fun workFolderDone(settings: JsonObject?, key: String): Boolean =
        (settings["homeagentAssistantsV1"]["workFolderDone"].arr ?: emptyList())
            .any { it.str == key }

    fun withWorkFolderDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "workFolderDone", key)

    fun workFolderRunner(runnerBuild: String?, machineBuild: String?): Boolean {
        // A non-null runnerBuild wins even if it fails both checks; machineBuild is used only when
        // runnerBuild is null.
        val build = runnerBuild ?: machineBuild ?: return false
        // A known runner build number decides on its own.
        AssistantContext.runnerBuildNumber(build)?.let { return it >= 40 }
        // Otherwise fall back to the `-wNN` suffix of the build string.
        return Regex("-w(\\d+)$").find(build)?.groupValues?.get(1)?.toIntOrNull()?.let { it >= 59 } == true
    }

}
