/*
 * Builds display labels from a copy's install metadata and asks a remote machine to update or
 * remove a copy of a tool. Each public suspend function gets its calls from AgentInstall.calls for
 * a client and machine id, then hands off to an internal overload that takes those calls directly.
 * Replies are read defensively as JSON: only an "ok" value whose content is "true" counts as
 * success, and anything else becomes a message. Cancellation is rethrown, while any other
 * exception becomes a failed result carrying the exception's message.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds no state: every function works only from its arguments and the calls it is given.
 */
object AgentTools {

    /** Origin wording of a copy: how it was installed, then its version. */
    fun ownCopyOrigin(c: Copy): String = listOfNotNull(
        when (c.installSource) {
            "bun" -> "Bun"
            "npm" -> "npm"
            "pnpm" -> "pnpm"
            "brew" -> "Homebrew"
            "winget" -> "WinGet"
            "choco" -> "Chocolatey"
            "scoop" -> "Scoop"
            "native" -> "официальный установщик"
            else -> "своя установка"
        },
        c.version,
    ).joinToString(" · ")

    // ── Updating and removing a copy ──────────────────────────────

    /**
     * Result of removing a copy. [command] is the command to remove it by hand
     * when the machine can't remove it itself.
     */
    class Removed(
        val ok: Boolean,
        val message: String,
        val command: String? = null,
        val location: String? = null,
    )

    /** Update a copy to the latest version through the machine's install calls. */
    suspend fun updateCopy(client: HappierClient, machineId: String, tool: Tool, c: Copy): Updated =
        updateCopy(AgentInstall.calls(client, machineId), tool, c)

    internal suspend fun updateCopy(calls: AgentInstall.Calls, tool: Tool, c: Copy): Updated {
        // A null updateSupported counts as unsupported, just like false, so the remote call is
        // made only when the flag is explicitly true.
        if (c.updateSupported != true)
            // Returns the copy's own update command as a hint when one exists, otherwise generic
            // advice to update it the same way it was installed.
            return Updated(false, null, c.updateCommand?.let { "Обновите её командой: $it" }
                ?: "Обновите её тем же способом, каким ставили")
        val r = try {
            // The timeout is 900,000 ms, which is 15 minutes, because an update may download and
            // install a whole package.
            invokeInstall(
                calls,
                tool,
                jsonOf(
                    "intent" to "update",
                    "copyPath" to c.path,
                    "allowVendorRecipeExecution" to true,
                ),
                timeoutMs = 900_000L,
            )
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // Any failure other than cancellation ends as not updated, with no version and the
            // exception message.
            return Updated(false, null, e.message ?: "Компьютер не ответил")
        }
        // Content comparison accepts both the JSON boolean true and the string "true"; a null
        // reply or a missing "ok" field counts as failure.
        val ok = (r?.get("ok") as? JsonPrimitive)?.content == "true"
        return if (!ok)
            Updated(false, null, updateRefusal(r, tool.title))
        else {
            val result = r?.get("result") as? JsonObject
            // The version is used only when it is a JSON string, so a numeric version is dropped
            // and the result has no version.
            val rawVersion = (result?.get("version") as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
            val alreadyCurrent = (result?.get("alreadyCurrent") as? JsonPrimitive)?.content == "true"
            // If parseVersion returns null, the raw text is kept. For example, alreadyCurrent true
            // gives the message "Уже последняя версия" and status "current".
            Updated(true, rawVersion?.let { parseVersion(it) ?: it },
                if (alreadyCurrent) "Уже последняя версия" else "Готово",
                if (alreadyCurrent) "current" else "updated")
        }
    }

    /** Remove a copy through the machine's capabilities. */
    suspend fun removeCopy(client: HappierClient, machineId: String, tool: Tool, c: Copy): Removed =
        removeCopy(AgentInstall.calls(client, machineId), tool, c)

    internal suspend fun removeCopy(calls: AgentInstall.Calls, tool: Tool, c: Copy): Removed {
        val o = try {
            // Targets the capability "cli.<tool id>" with method removeCopy and a 120,000 ms (2
            // minute) timeout.
            val r = calls.call("capabilities.invoke", jsonOf(
                "id" to "cli.${tool.id}",
                "method" to "removeCopy",
                "params" to jsonOf("copyPath" to c.path),
            ), 120_000L)
            // A reply that is not a JSON object becomes null, which later falls into the no-answer
            // branch.
            r as? JsonObject
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { return Removed(false, message = e.message ?: "Компьютер не ответил") }
        if ((o?.get("ok") as? JsonPrimitive)?.content == "true")
            return Removed(true, message = "Ваша копия ${tool.title} удалена")
        val err = o?.get("error") as? JsonObject
        // The code is null when there is no error object or when "code" is missing or not a
        // string.
        return when (err?.stringField("code")) {
            "unsupported-method" ->
                Removed(false, message = "ZenmeRex на компьютере старый — обновите его, и он сможет удалять копии")
            "remove-not-available" ->
                Removed(false,
                    message = "Эту копию удаляет тот, кто её ставил" +
                        (err.stringField("removeCommand")?.let { " — командой: $it" }.orEmpty()),
                    command = err.stringField("removeCommand"),
                    location = err.stringField("location") ?: c.path)
            "remove-in-use" ->
                Removed(false,
                    message = "Эта копия ${tool.title} сейчас запущена. Закройте программы и чаты, которые на ней идут, и попробуйте снова.")
            // This branch covers a missing reply, a reply with neither ok nor error, and an error
            // without a string code.
            null ->
                Removed(false, message = "Компьютер не ответил")
            else ->
                Removed(false, message = "Не удалось удалить: " +
                    (err.stringField("message") ?: err.stringField("code")),
                    location = err.stringField("location") ?: c.path)
        }
    }

    /**
     * Yields null for a missing key, a nested object or array, a number, a boolean or JSON null.
     */
    private fun JsonObject.stringField(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Label of a copy: where it comes from, the given detail and its package manager. */
    fun copyLabel(installSource: String?, source: String?, detail: String?): String =
        listOfNotNull(
            when {
                // Order sets precedence: an override path wins over a managed copy, and managed
                // wins over native. For example, source "override", detail "v1" and installSource
                // "npm" give "путь из настроек · v1 · npm".
                source == "override" -> "путь из настроек"
                installSource == "managed" || source == "managed" -> "ZenmeRex"
                installSource == "native" -> "официальная"
                else -> "система"
            },
            detail,
            when (installSource) {
                "bun" -> "Bun"
                "npm" -> "npm"
                "pnpm" -> "pnpm"
                "brew" -> "Homebrew"
                "winget" -> "WinGet"
                "choco" -> "Chocolatey"
                "scoop" -> "Scoop"
                else -> null
            },
        ).joinToString(" · ")

    /** Numeric parts of a version, ignoring any pre-release or build suffix. */
    private fun newerParts(s: String): List<Long> =
        Regex("\\d+").findAll(s.substringBefore('-').substringBefore('+'))
            .map { it.value.toLong() }.toList()
}
