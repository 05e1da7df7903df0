/*
 * Builds user-facing results for updating an agent copy. For a user's own copy, ZenmeRex does not
 * do the update and only returns a hint. The switch to the ZenmeRex copy calls install, returns a
 * failed result unchanged, and otherwise compares the new version with the one found before to
 * decide success.
 */
package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object AgentTools {

    /**
     * Returns null when the object is null, the key is missing, or the value is not a JSON string;
     * numbers and booleans fail the isString check.
     */
    private fun stringField(obj: JsonObject?, key: String): String? =
        (obj?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Подсказка для своей копии агента: она обновляется не через ZenmeRex —
     *  её командой, если агент её прислал, иначе тем же способом, каким ставили. */
    internal fun ownCopyUpdate(tool: Tool, f: Found): String {
        // A reported update command is quoted verbatim; when updateCommand is null, the generic
        // hint about reinstalling the same way is used.
        val how = f.updateCommand?.let { "Обновите её командой: $it" }
            ?: "Обновите её тем же способом, каким ставили"
        return "Вы выбрали свою копию ${tool.title} — она обновляется не через ZenmeRex. $how. " +
            "Или выберите копию ZenmeRex на странице агента."
    }

    private suspend fun switchToZenmeRexCopy(
        calls: AgentInstall.Calls,
        tool: Tool,
        before: Found,
        onProgress: (AgentInstall.Progress) -> Unit,
        clock: AgentInstall.Clock,
        onTask: (AgentInstall.TaskRef) -> Unit,
    ): Updated {
        // takeIf turns a false installTask into null rather than false, so only true is passed
        // explicitly.
        val r = install(calls, tool, true, onProgress, clock, true.takeIf { before.installTask }, onTask = onTask)
        // A failed install result is returned as is; only a successful one is checked for a
        // version change.
        return if (!r.ok) r else switched(r, before)
    }

    /**
     * Success needs a non-null version that differs from before's: 1.2 to 1.3 gives ok true, while
     * 1.2 to 1.2 or to null gives ok false; a null before counts any version as changed.
     */
    private fun switched(r: Updated, before: Found?): Updated = when {
        // Версия сменилась — переключение на копию ZenmeRex удалось.
        r.version != null && r.version != before?.version -> Updated(
            true, r.version,
            "Готово — новые чаты пойдут на копию ZenmeRex",
            "updated",
            r.logPath,
            r.warning,
            lines = r.lines,
        )

        // Версия не сменилась — переключение не считается удачным.
        else -> Updated(
            false, r.version,
            "Копия ZenmeRex поставлена, но версия та же" +
                (r.version?.let { " ($it)" } ?: ""),
            lines = r.lines,
            logPath = r.logPath,
        )
    }

    /** Одна найденная копия агента: путь, источник, версия и что с ней можно сделать. */
    data class Copy(
        val path: String,
        val source: String?,
        val installSource: String?,
        val version: String?,
        val runs: Boolean,
        val selected: Boolean,
        val updateCommand: String? = null,
        val updateSupported: Boolean? = null,
        val removeCommand: String? = null,
        val removable: Boolean = false,
    )
}
