/*
 * Installs or updates an agent tool on a machine and turns the outcome into an Updated result with
 * a readable cause. install first offers the job to AgentInstall.task; only when that returns null
 * does it make one direct install call. It then checks the result with a fresh detection, and
 * installed judges that check. updateError maps failure codes to text in a fixed order of
 * precedence. The public update builds AgentInstall calls from a client and machine id and
 * delegates.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonPrimitive

object AgentTools {

    /**
     * Installs [tool] through [calls]: first through the install task, then, when the
     * task gives no answer, as a single install call whose result is verified with a
     * fresh detection.
     */
    internal suspend fun install(
        calls: AgentInstall.Calls,
        tool: Tool,
        reinstall: Boolean,
        onProgress: (AgentInstall.Progress) -> Unit,
        clock: AgentInstall.Clock = AgentInstall.Clock(),
        installTask: Boolean? = null,
        resume: AgentInstall.TaskRef? = null,
        startedAt: Long? = null,
        onTask: (AgentInstall.TaskRef) -> Unit = {},
    ): Updated {
        // The same intent goes to both the task attempt and the watch fallback, so a reinstall
        // stays a reinstall on every path.
        val intent = if (reinstall) AgentInstall.Intent.Reinstall else AgentInstall.Intent.Install
        when (
            val prior = AgentInstall.task(
                calls, tool, intent, null, onProgress, clock,
                installTask, resume, startedAt, onTask,
            )
        ) {
            is Updated -> return prior
            // Null means the task path gave no answer, so control falls through to the one-call
            // install.
            null -> Unit
        }
        // Taken before the call so that watch, if the answer is lost, measures from when this
        // attempt started.
        val unsupervised = clock.now()
        onProgress(AgentInstall.Progress(unsupervised, "one-call"))
        val r = try {
            val params = jsonOf(
                "allowVendorRecipeExecution" to true,
                "skipIfInstalled" to !reinstall,
            )
            invokeInstall(calls, tool, params, 900_000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AgentInstall.answerLost(e)) {
                // A lost answer hands over to watch instead of reporting failure.
                return AgentInstall.watch(calls, tool, intent, null, unsupervised, onProgress, clock)
            }
            return Updated(false, null, e.message ?: "Компьютер не ответил")
        }
        // Counts as success only when "ok" is a primitive whose content is exactly "true"; a null
        // result, a missing field or a non-primitive all fall to installRefusal.
        val ok = (r?.get("ok") as? JsonPrimitive)?.content == "true"
        if (!ok) return Updated(false, null, installRefusal(r, tool.title))

        // Verify independently with a fresh detection rather than trusting the answer alone.
        val verified = try {
            // Detection is limited to this tool's id; a tool missing from the map yields
            // success(null).
            Result.success(detect(calls, ids = listOf(tool.id))[tool.id])
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        return installed(tool, verified)
    }

    /**
     * Settling the verify probe is the whole job: a resolved CLI is a verified
     * install, an absence or a broken probe is not, and each names its own cause.
     */
    internal fun installed(tool: Tool, verified: Result<Found?>): Updated {
        val found = verified.getOrNull()
        // Only an available Found passes; success(null) and an unavailable Found both reach the
        // last branch.
        return if (found != null && found.available) {
            Updated(true, found.version, "Установлено")
        } else if (verified.isFailure) {
            Updated(false, null,
                "Установка закончилась, но проверить ${tool.title} не удалось: " +
                    (verified.exceptionOrNull()?.message ?: "компьютер не ответил"))
        } else {
            Updated(false, null,
                "Установщик закончил, но ${tool.title} не запускается — установка не прошла")
        }
    }

    /** Turns an update failure code into a readable cause. */
    internal fun updateError(code: String?, message: String?, title: String = "Агент", host: String? = null, exitCode: Int? = null): String {
        // Fixed codes win first, with any message appended in parentheses.
        when (code) {
            "update-not-available" -> return "Агент на компьютере не найден"
            "update-held-by-release-age" -> return "Новая версия вышла совсем недавно — компьютер поставит её через день-два" +
                (message?.let { " ($it)" } ?: "")
            "update-not-verified" -> return "Обновление прошло, но версия не сменилась" +
                (message?.let { " ($it)" } ?: "")
        }
        // A vendor refusal names its own cause first.
        vendorRefusal(code, title)?.let { return it }
        FailureCauses.text(code, title, host = host)?.let { return it }
        // Known node failure codes, as a capitalised sentence.
        nodeCause(code)?.let { return it.replaceFirstChar { c -> c.uppercase() } }
        // With message "boom" and exitCode 2 this gives "boom (код 2)"; a null message drops the
        // exit code and returns the fallback.
        val tail = exitCode?.let { " (код $it)" }.orEmpty()
        return message?.let { "$it$tail" } ?: "Компьютер не обновил агента"
    }

    /** Updates [tool] on the machine [machineId], reporting progress to [onProgress]. */
    suspend fun update(
        client: HappierClient,
        machineId: String,
        tool: Tool,
        found: Found? = null,
        own: Boolean = false,
        onProgress: (AgentInstall.Progress) -> Unit = {},
    ): Updated = update(AgentInstall.calls(client, machineId), tool, found, onProgress, own = own)
}
