/*
 * Turns a computer's failure replies into one user-facing sentence and starts agent installs,
 * either through an installer on this device or through the computer's `capabilities.invoke` call.
 * `installError` tries its lookups in a fixed order: known install codes, vendor refusal,
 * `FailureCauses`, then node causes. Only if all of them miss does it build a generic text from
 * the exit code and message. `refusal` pulls code, message, host and exit code out of a reply's
 * `error` object and hands them to `installError` or `updateError`. `installPlan` and `install`
 * both check the shared `localInstaller` field through `local` first.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The only mutable state here is `localInstaller`, which every caller shares.
 */
object AgentTools {

    /**
     * Сводит код и сообщение отказа установки к одной понятной пользователю фразе.
     */
    internal fun installError(code: String?, message: String?, title: String = "", host: String? = null, exitCode: Int? = null): String =
        when (code) {
            "unsupported-platform" -> "Для этой системы установщика нет — поставьте агента вручную"
            "install-not-available" -> "Автоматической установки для этого агента нет"
            "unsupported-method" -> "ZenmeRex на компьютере старый — обновите его"
            else -> null
        }
        ?: vendorRefusal(code, title)
        ?: (FailureCauses.text(code, title, host = host)?.let { "Установка не удалась. $it" })
        ?: nodeCause(code)?.let { "Установка не удалась: $it" }
        ?: if (code == null && message == null) {
            "Компьютер не ответил"
        } else {
            // With exit code 1 and message "boom" the result is "Установка не удалась (код 1):
            // boom". Longer messages are cut to 200 characters.
            val codePart = exitCode?.let { " (код $it)" } ?: ""
            val messagePart = message?.let { ": ${it.take(200)}" } ?: ""
            "Установка не удалась$codePart$messagePart"
        }

    /** Отказы самого установщика, которые объясняются по коду. */
    private fun vendorRefusal(code: String?, title: String): String? =
        when (code) {
            "install-too-large" ->
                "$title вырос, и эта версия ZenmeRex не может его поставить. Обновите ZenmeRex и попробуйте снова."
            else -> null
        }

    /** Причины на стороне компьютера: занят другой установкой или остановил установщик по времени. */
    private fun nodeCause(code: String?): String? =
        when (code) {
            "install-busy" -> "на компьютере ещё идёт другая установка. Дождитесь её конца и попробуйте снова."
            "install-timed-out" -> "установщик работал слишком долго, и компьютер его остановил. Попробуйте снова."
            else -> null
        }

    /** Текст отказа установки из ответа компьютера. */
    internal fun installRefusal(r: JsonObject?, title: String): String = refusal(r) { code, message, host, exit ->
        installError(code, message, title, host, exit)
    }

    /** Текст отказа обновления из ответа компьютера. */
    internal fun updateRefusal(r: JsonObject?, title: String): String = refusal(r) { code, message, host, exit ->
        updateError(code, message, title, host, exit)
    }

    /** Достаёт поля отказа из ответа и передаёт их в [say]. */
    private fun refusal(
        r: JsonObject?,
        say: (code: String?, message: String?, host: String?, exit: Int?) -> String,
    ): String {
        // A null reply, or one whose `error` is missing or not an object, leaves every field null.
        // With all four null, `installError` returns its "no answer" text.
        val error = r?.get("error") as? JsonObject
        // The exit code is read only when it is sent as a JSON number, not a quoted string. A
        // non-integer such as 1.5 becomes null through `toIntOrNull`.
        val exit = (error?.get("exitCode") as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()
        return say(
            refusalField(error, "code"),
            refusalField(error, "message"),
            refusalField(error, "host")?.takeIf { it.isNotBlank() },
            exit,
        )
    }

    /**
     * Only string primitives count. A numeric value or JSON null gives null.
     */
    private fun refusalField(error: JsonObject?, name: String): String? =
        (error?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * This is the contract for on-device installs. `handles` decides per machine and tool, and
     * `install` does the work and returns `Updated`.
     */
    interface LocalInstaller {
        fun handles(machineId: String, toolId: String): Boolean
        suspend fun install(toolId: String): Updated
    }

    /** Установщик на этом устройстве; если он берётся за машину, ставит вместо компьютера. */
    @Volatile
    var localInstaller: LocalInstaller? = null

    /** Вызывает на компьютере установку инструмента; не-объектный ответ считается пустым. */
    private suspend fun invokeInstall(calls: AgentInstall.Calls, tool: Tool, params: JsonObject, timeoutMs: Long): JsonObject? =
        calls.call(
            "capabilities.invoke",
            jsonOf("id" to "cli.${tool.id}", "method" to "install", "params" to params),
            timeoutMs,
        ) as? JsonObject

    /**
     * То же, что [installError], но с особыми текстами для `verify-failed` и
     * `update-not-available`; для обновления причины берутся из [updateError].
     */
    internal fun taskError(
        code: String?,
        message: String?,
        title: String,
        host: String?,
        exitCode: Int?,
        update: Boolean,
    ): String {
        // This is checked before the `TASK_CODES` lookup, so this code keeps its own wording for
        // both install and update.
        if (code == "verify-failed") {
            return if (update) {
                "Обновление прошло, но $title не запускается"
            } else {
                "Установщик закончил, но $title не запускается — установка не прошла"
            }
        }
        if (code == "update-not-available") {
            return "Этот $title обновляется не через ZenmeRex — обновите его тем же способом, каким ставили"
        }
        // A code absent from `TASK_CODES`, including null, passes through unchanged.
        val humanCode = TASK_CODES[code] ?: code
        return if (update) updateError(humanCode, message, title, host, exitCode)
        else installError(humanCode, message, title, host, exitCode)
    }

    /**
     * The volatile field is read once, and the installer is returned only if it claims this
     * machine and tool.
     */
    internal fun local(machineId: String, tool: Tool): LocalInstaller? =
        localInstaller?.takeIf { it.handles(machineId, tool.id) }

    suspend fun installPlan(client: HappierClient, machineId: String, tool: Tool): Result<Plan> = resultOf {
        // The local path sends no request to the computer and returns a fixed plan.
        if (local(machineId, tool) != null) {
            Plan(tool.title, "github_release_binary", emptyList(), false, null)
        } else {
            // Sends `install` with `dryRun` set to true and waits up to 60 000 ms. A non-object
            // reply gives the generic no-answer text.
            val r = invokeInstall(AgentInstall.calls(client, machineId), tool, jsonOf("dryRun" to true), 60_000L)
                ?: throw IllegalStateException(installError(null, null))
            // `ok` must have content "true", so either JSON true or the string "true" passes. A
            // missing `ok` has null content and fails here with the refusal text.
            if ((r["ok"] as? JsonPrimitive)?.content != "true") throw IllegalStateException(installRefusal(r, tool.title))
            // The plan is read from `result.plan`. A missing or unparsable plan gets its own
            // message.
            parsePlan((r["result"] as? JsonObject)?.get("plan"))
                ?: throw IllegalStateException("Компьютер не дал план установки")
        }
    }

    /**
     * Ставит агента через локальный установщик, если он есть, иначе через компьютер.
     */
    suspend fun install(
        client: HappierClient,
        machineId: String,
        tool: Tool,
        reinstall: Boolean = false,
        found: Found? = null,
        onProgress: (AgentInstall.Progress) -> Unit = {},
    ): Updated {
        // A matching local installer takes over the whole call, so `reinstall`, `found` and
        // `onProgress` go unused on that path.
        local(machineId, tool)?.let { return it.install(tool.id) }
        return install(
            AgentInstall.calls(client, machineId),
            tool,
            reinstall,
            onProgress,
            installTask = found?.installTask,
        )
    }

    /**
     * `CancellationException` is rethrown so coroutine cancellation keeps propagating instead of
     * becoming a failed `Result`. Every other exception becomes `Result.failure`.
     */
    internal inline fun <T> resultOf(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
