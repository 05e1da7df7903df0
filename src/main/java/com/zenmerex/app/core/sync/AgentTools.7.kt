/*
 * Updates one tool through the computer's install calls. It first decides whether a build can be
 * updated in place, and otherwise refuses with a message or hands off to a switch to ZenmeRex's
 * own copy. A runnable update goes through AgentInstall.task. If that starts nothing, a single
 * install call is made, and its JSON answer is read into an Updated. Cancellation is always
 * rethrown rather than turned into a failed result.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object AgentTools {
    /**
     * Updates [tool]. With no task to resume and no known [Found.updateSupported], the tool is
     * detected again first. A build ZenmeRex cannot update is either refused with a hint or switched
     * to ZenmeRex's own copy. Otherwise the install task runs, and a single install call is the
     * fallback when no task was started.
     */
    internal suspend fun update(
        calls: AgentInstall.Calls,
        tool: Tool,
        found: Found?,
        onProgress: (AgentInstall.Progress) -> Unit,
        clock: AgentInstall.Clock = AgentInstall.Clock(),
        resume: AgentInstall.TaskRef? = null,
        startedAt: Long? = null,
        onTask: (AgentInstall.TaskRef) -> Unit = {},
        own: Boolean = false,
    ): Updated {
        val intent = AgentInstall.Intent.Update
        // Detection runs only for a fresh update whose updateSupported is unknown. A detection
        // error, or a map with no entry for tool.id, falls back to the caller's found.
        val installed = if (resume == null && (found == null || found.updateSupported == null)) {
            try {
                detect(calls, listIds = listOf(tool.id)).get(tool.id)
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation from being swallowed as an ordinary
                // detection failure.
                throw e
            } catch (_: Exception) {
                null
            } ?: found
        } else {
            found
        }
        // Resuming always skips this gate. A fresh update enters it unless updateSupported is
        // exactly true. For example, available true with updateSupported null reaches the
        // old-ZenmeRex message.
        if (
            resume == null &&
            installed?.updateSupported != true
        ) {
            if (installed?.available != true) {
                return Updated(
                    ok = false,
                    version = null,
                    detail = updateError("update-not-available", null, tool.title),
                )
            }
            // The computer does not report whether it can update this tool: its ZenmeRex is too old.
            if (installed.updateSupported != false) {
                return Updated(
                    ok = false,
                    version = null,
                    detail =
                        "ZenmeRex на компьютере старый — обновите его, и он сможет обновлять ${tool.title}",
                )
            }
            // An own copy, or a build the user prefers from the system, is never switched.
            if (own || installed.preference == "system-first") {
                return Updated(
                    ok = false,
                    version = null,
                    detail = ownCopyUpdate(tool, installed),
                )
            }
            // Reached only when updateSupported is false and neither own nor a system-first
            // preference applies.
            if (!switchable(installed, own)) {
                // Tell the user how to update this build themselves.
                return Updated(
                    ok = false,
                    version = null,
                    detail =
                        "Этот ${tool.title} обновляется не через ZenmeRex. " +
                            (installed.updateCommand?.let { "Обновите его командой: $it" }
                                ?: "Обновите его тем же способом, каким ставили") +
                            ". Или обновите ZenmeRex на компьютере — он поставит свою копию.",
                )
            }
            // Whatever the switch returns is passed straight back, including its own success or
            // failure.
            return switchToZenmeRexCopy(
                calls = calls,
                tool = tool,
                found = installed,
                onProgress = onProgress,
                clock = clock,
                onTask = onTask,
            )
        }
        // Null whenever no build was detected, so the task then runs without probes.
        val probes = installed?.installTask
        // A non-null result means a task ran or was resumed. A successful "reinstalled" outcome is
        // rewrapped by switched with the detected build. Null falls through to the one-call path.
        AgentInstall.task(
            calls,
            tool,
            intent,
            installed,
            onProgress,
            clock,
            probes,
            resume,
            startedAt,
            onTask,
        )?.let { return if (it.ok && it.outcome == "reinstalled") switched(it, installed) else it }
        // No task was started: fall back to a single install call.
        val started = clock.now()
        onProgress(
            AgentInstall.Progress(
                started,
                "one-call",
            ),
        )
        val response =
            try {
                // The 900_000 ms limit is fifteen minutes for the whole update call.
                invokeInstall(
                    calls,
                    tool,
                    jsonOf(
                        "intent" to "update",
                        "allowVendorRecipeExecution" to true,
                    ),
                    900_000L,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A lost answer may still have started the update, so watch for its outcome.
                return if (AgentInstall.answerLost(e)) {
                    AgentInstall.watch(calls, tool, intent, installed, started, onProgress, clock)
                } else {
                    Updated(false, null, e.message ?: "Компьютер не ответил")
                }
            }
        // Read the computer's answer: a refusal, an already current build, or a finished update.
        if ((response?.get("ok") as? JsonPrimitive)?.content != "true") {
            return Updated(false, null, updateRefusal(response, tool.title))
        }
        fun stringField(obj: JsonObject?, key: String): String? =
            (obj?.get(key) as? JsonPrimitive)?.contentOrNull
        val result = response?.get("result") as? JsonObject
        val alreadyCurrent = (result?.get("alreadyCurrent") as? JsonPrimitive)?.content == "true"
        // The raw version text is kept whenever parseVersion yields null for it, so an unparsed
        // version is still reported.
        val delivered = stringField(result, "version")?.let(::parseVersion) ?: stringField(result, "version")
        // An alreadyCurrent result is still ok, but it carries outcome "current" instead of
        // "updated".
        return Updated(
            true,
            delivered,
            if (alreadyCurrent) "Уже последняя версия" else "Готово",
            if (alreadyCurrent) "current" else "updated",
        )
    }

}
