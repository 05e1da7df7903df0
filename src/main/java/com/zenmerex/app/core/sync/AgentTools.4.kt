/*
 * Builds short Russian status texts for an agent found on the computer, and works out the agent's
 * version and install plan from daemon replies. The text functions only read fields of a Found
 * value and return null when there is nothing to show. version first tries detect through
 * AgentInstall.Calls, then falls back to running the tool's version command as a bash call.
 * Cancellation is rethrown and any other failure becomes null. parsePlan turns a daemon JSON
 * object into a Plan and fills in defaults for missing fields.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Вспомогательные функции для агентов на компьютере: версия агента, план установки
 * и тексты статуса входа для вкладки.
 */
object AgentTools {

    /** Таймаут команды версии агента. */
    internal const val VERSION_TIMEOUT_MS = 20_000L

    /** Строковое поле JSON без пробелов по краям или null, если поля нет, оно не строка или пустое. */
    private fun JsonObject?.str(key: String): String? =
        (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf(String::isNotEmpty)

    /** Текст о слишком старой версии агента; null, если версия подходит или минимум не известен. */
    fun tooOldText(title: String, f: Found?): String? {
        // Only an agent that is available and flagged below minimum gets a message, and a missing
        // minVersion also yields null.
        if (f == null || !f.available || !f.belowMinimum) return null
        val min = f.minVersion ?: return null
        // The version gets a leading space, so a null version leaves the title straight before the
        // sentence. For example, title "X", version "1.2" and min "2.0" give "X 1.2 слишком старый
        // … 2.0 или новее".
        val version = f.version?.let { " $it" }.orEmpty()
        return "$title$version слишком старый для ZenmeRex — нужна версия $min или новее"
    }

    /** Способ входа агента → русский текст для вкладки; неизвестные значения возвращаются как есть. */
    fun loginDetail(d: String): String = when (d) {
        "credentials_file" -> "файл входа"
        "missing_credentials" -> "не выполнен"
        "oauth_cli", "oauth" -> "вход через браузер"
        "expired" -> "истёк"
        "config_file" -> "ключ в настройках агента"
        "gcloud_adc" -> "Google Cloud"
        "auth_token_env" -> "ключ доступа в системе"
        "refused" -> "ключ не принят"
        "api_key_env" -> "ключ API"
        else -> d
    }

    /** Статус входа агента одной фразой для вкладки; null, если статус неизвестен. */
    fun signInText(f: Found): String? {
        // A null loggedIn means the status is unknown, so no text is shown.
        val loggedIn = f.loggedIn ?: return null
        if (loggedIn) {
            // The order of branches sets priority: an env var wins over providers, and providers
            // win over authDetail.
            val source =
                when {
                    f.envVar != null && f.signInMethod == "config_file" -> "ключ ${f.envVar} в настройках агента"
                    f.envVar != null -> "ключ из переменной ${f.envVar}"
                    f.providers.isNotEmpty() -> f.providers.joinToString(", ")
                    f.authDetail != null -> loginDetail(f.authDetail)
                    else -> null
                }
            // listOfNotNull drops a null source, so the result is either "выполнен" or "выполнен ·
            // <source>".
            return listOfNotNull("выполнен", source).joinToString(" · ")
        }
        return when {
            // Для отклонённого ключа называем, откуда он взят.
            f.authDetail == "refused" && f.envVar != null && f.signInMethod == "config_file" ->
                "ключ ${f.envVar} в настройках агента не принят"
            f.authDetail == "refused" && f.envVar != null -> "ключ из переменной ${f.envVar} не принят"
            f.authDetail == "refused" -> "ключ не принят"
            // An expired sign-in with refusedAt set gets the longer phrase saying the chat
            // rejected the sign-in.
            f.authDetail == "expired" && f.refusedAt != null -> "истёк — чат не принял вход, войдите заново"
            f.authDetail == "expired" -> "истёк — войдите заново"
            // Any other detail goes through loginDetail, which passes unknown values through
            // unchanged.
            f.authDetail != null -> loginDetail(f.authDetail)
            else -> "не выполнен"
        }
    }

    /**
     * Предупреждение, что чаты агента идут по ключу из окружения компьютера, а не по подписке;
     * null, если вход выполнен не так.
     */
    fun keyOverSignInText(
        t: Tool,
        f: Found,
    ): String? {
        // Both keyOverSignIn and a loggedIn of exactly true are required, and a null loggedIn
        // counts as not signed in.
        if (f.keyOverSignIn && f.loggedIn == true) {
            val source = f.envVar?.let { "ключу из переменной $it" } ?: "ключу из окружения компьютера"
            return "Чаты ${t.title} идут по $source, а не по подписке: ключ в окружении компьютера " +
                "главнее. Чтобы работать по подписке — удалите переменную и перезапустите ZenmeRex " +
                "на компьютере или добавьте подписку в ZenmeRex отдельным аккаунтом: " +
                "его чаты ключ не берут."
        }
        return null
    }

    /**
     * Версия агента на компьютере: из детекта, иначе из вывода его команды версии;
     * null, если узнать её не удалось.
     */
    suspend fun version(
        client: HappierClient,
        machineId: String,
        tool: Tool,
    ): String? = version(AgentInstall.calls(client, machineId), tool)

    internal suspend fun version(
        calls: AgentInstall.Calls,
        tool: Tool,
    ): String? {
        // The detect entry is used only when it is available and has a version, and any
        // non-cancellation exception counts as no version.
        val fromDetect =
            try {
                detect(calls)[tool.id]
                    ?.takeIf { it.available }
                    ?.version
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being swallowed by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                null
            }
        if (fromDetect != null) return fromDetect
        // Детект версию не дал — спрашиваем сам бинарник.
        return try {
            val result = shell(calls, tool.versionCommand, VERSION_TIMEOUT_MS)
            // stdout and stderr are joined so parseVersion sees a version printed to either
            // stream, and a nonzero exit gives null.
            if (result.exitCode == 0) parseVersion(result.stdout + "\n" + result.stderr) else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun shell(
        calls: AgentInstall.Calls,
        command: String,
        timeoutMs: Long,
    ): HappierClient.ShellResult {
        // The outer call timeout is 10 s longer than the command's own, so the shell timeout fires
        // first: 20_000 ms gives 30_000 ms.
        val result =
            calls.call(
                "bash",
                jsonOf(
                    "command" to command,
                    "cwd" to "/",
                    "timeout" to timeoutMs,
                ),
                10_000L + timeoutMs,
            )
        return HappierClient.ShellResult.of(result)
    }

    /** План установки из ответа демона; null, если это не JSON-объект. */
    internal fun parsePlan(plan: JsonElement): Plan? {
        val obj = plan as? JsonObject ?: return null

        // Accepts only string primitives, so a number or boolean counts as missing and the default
        // applies.
        fun s(key: String): String? = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        // Каждая команда — строка из имени и аргументов через пробел.
        val commands =
            (obj["commands"] as? JsonArray).orEmpty().mapNotNull { element ->
                val command = element as? JsonObject ?: return@mapNotNull null
                // Non-object entries and entries without cmd are skipped, and non-primitive args
                // are dropped. For example, {"cmd":"brew","args":["install","x"]} becomes "brew
                // install x".
                val cmd = (command["cmd"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                val args = (command["args"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
                (listOf(cmd) + args).joinToString(" ")
            }
        // requiresAdmin is true only when its content is "true", which holds for both JSON true
        // and the string "true", and anything else gives false.
        return Plan(
            s("title") ?: "агент",
            s("installMode") ?: "managed_package",
            commands,
            (obj["requiresAdmin"] as? JsonPrimitive)?.content == "true",
            s("docsUrl"),
        )
    }
}
