package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Sign an agent's provider in from the phone. The paired machine runs the
 * provider's own login as a `provider.cli.login.v1` system task ([KIND])
 * and streams the sign-in link, the user code and its log lines back.
 */
object AgentSignIn {
    /** The task kind sent for a plain provider login. */
    const val KIND = "provider.cli.login.v1"

    /** Agents whose provider can be signed in from the phone. */
    val AGENTS = setOf("claude", "codex", "gemini", "qwen", "kimi", "opencode")

    /**
     * One sign-in service a provider can be reached through. [id] is sent
     * as the `service` parameter; [listedAs] is the name the machine lists
     * the provider under once it is signed in.
     */
    data class Service(val id: String, val title: String, val listedAs: String)

    /** Sign-in services an agent offers; only OpenCode has any. */
    fun services(agentId: String): List<Service> = when (agentId) {
        "opencode" -> listOf(
            Service("openai", "ChatGPT", "OpenAI"),
            Service("github-copilot", "GitHub Copilot", "GitHub Copilot"),
            Service("xai", "SuperGrok", "xAI"),
        )
        else -> emptyList()
    }

    /**
     * Which of an agent's [services] the listed [providers] show as signed
     * in, matched by id or by listed name, ignoring case and surrounding
     * spaces.
     */
    fun signedInServices(agentId: String, providers: List<String>): Set<String> {
        // Listed names are trimmed and lowercased, so " OpenAI " matches service id "openai" and
        // also listedAs "OpenAI".
        val signedIn = providers.map { it.trim().lowercase() }.toSet()
        return services(agentId)
            .filter { it.id in signedIn || it.listedAs.lowercase() in signedIn }
            .map(Service::id)
            .toSet()
    }

    /**
     * A login starts as Starting, becomes Waiting on the `link` step and Checking on `verify`.
     * Done and Failed are final.
     */
    enum class Phase { Starting, Waiting, Checking, Done, Failed }

    /**
     * Live state of one login. [codeIncomplete] is set by the machine's
     * `code-incomplete` step and cleared once a code is accepted.
     */
    data class State(
        val phase: Phase = Phase.Starting,
        val url: String? = null,
        val userCode: String? = null,
        val needsCode: Boolean = false,
        val codeSent: Boolean = false,
        val codeIncomplete: Boolean = false,
        val lines: List<String> = emptyList(),
        val error: String? = null,
        /** Failure code, when the machine reported one; "not-supported"
         *  stands in for a missing one. Lets the screen recognise a
         *  failure it can recover from (see [browserFallback]). */
        val errorCode: String? = null,
        /** The machine sent `onComputer` with the link. */
        val onComputer: Boolean = false,
        val detail: String? = null,
        /** Clock time at which the sign-in link first arrived. */
        val linkAt: Long? = null,
    ) {
        /** Whether the link's code is older than [CODE_LIFE_MS] while still waiting. */
        fun expired(now: Long): Boolean =
            phase == Phase.Waiting && linkAt != null && now - linkAt >= CODE_LIFE_MS

        /** Time the code has left while waiting, never below zero; null otherwise. */
        fun left(now: Long): Long? =
            linkAt?.takeIf { phase == Phase.Waiting }?.let { (CODE_LIFE_MS - (now - it)).coerceAtLeast(0L) }
    }

    /** Whether a failed login means this provider cannot be signed in from here. */
    fun unsupported(state: State): Boolean =
        state.phase == Phase.Failed && state.errorCode == "not-supported"

    /** One sign-in run against the paired machine. */
    class Session(
        private val calls: AgentInstall.Calls,
        val agentId: String,
        val title: String,
        private val clock: AgentInstall.Clock = AgentInstall.Clock(),
        /** Sign in into this account profile ([PROFILE_KIND]). Null is the
         *  plain provider login. */
        val profileId: String? = null,
        /** Ask the provider for browser sign-in. */
        val browser: Boolean = false,
        /** Sign in through this service (see [services]); null is the
         *  provider's own default. */
        val service: String? = null,
    ) {
        /**
         * run() and cancel() both read and write these fields and may run at the same time.
         */
        @Volatile
        private var cancelled = false

        @Volatile
        private var taskId: String? = null

        @Volatile
        private var ended = false

        private val _state = MutableStateFlow(State())
        val state: StateFlow<State> = _state.asStateFlow()

        /**
         * Also marks the session ended, so cancel() sends nothing for a failed login.
         */
        private fun fail(message: String?, code: String? = null) {
            ended = true
            _state.update {
                it.copy(phase = Phase.Failed, error = message, errorCode = code)
            }
        }

        /** Drive the login to completion (or cancellation / timeout). */
        suspend fun run() {
            // browser=true with service "openai" adds `method: browser` and `service: openai` to
            // the params. With neither set, nothing is added.
            val shape =
                (if (browser) listOf("method" to "browser") else emptyList()) +
                    listOfNotNull(service?.let { "service" to it })
            // A null profile uses the plain login kind. Otherwise the profile kind is used and
            // profileId is sent as well.
            val spec = if (profileId == null) {
                jsonOf(
                    "protocolVersion" to 1,
                    "kind" to KIND,
                    "params" to jsonOf("providerId" to agentId, *shape.toTypedArray()),
                )
            } else {
                jsonOf(
                    "protocolVersion" to 1,
                    "kind" to PROFILE_KIND,
                    "params" to jsonOf(
                        "providerId" to agentId,
                        "profileId" to profileId,
                        *shape.toTypedArray(),
                    ),
                )
            }
            // The start call is not cancellable: once the machine may have started a task, its id
            // must be recorded so a cancel can still reach it. Cancelling the caller here would
            // leave a running task with no id to stop.
            val id = withContext(NonCancellable) {
                val start = try {
                    calls.call(
                        "capabilities.invoke",
                        tasks("start", jsonOf("spec" to spec)),
                        30_000L,
                    )
                } catch (e: Exception) {
                    fail("Компьютер не ответил: ${ErrorText.of(e)}. Попробуйте ещё раз.")
                    return@withContext null
                }
                val taskId = start.get("result").get("taskId").getStr()
                // Both `ok: true` and a task id are needed; either one alone counts as a failed
                // start.
                if (start.get("ok").getBool() != true || taskId == null) {
                    fail(start.get("error").get("message").getStr() ?: "Компьютер не начал вход.")
                    return@withContext null
                }
                // The id is stored before `cancelled` is checked, while cancel() sets `cancelled`
                // before reading the id. Either cancel() sees the id or this check sees the flag,
                // so a racing cancel is never lost.
                this@Session.taskId = taskId
                // A cancel that raced the start must still reach the task.
                if (cancelled) sendCancel(taskId)
                taskId
            } ?: return
            // The cancel was already sent, here or by cancel(), so polling is skipped.
            if (cancelled) return

            // Give up once the machine has not answered a poll for
            // [Timing.giveUpMs]; every answered poll restarts the window.
            var waitingSince = clock.now()
            // Cursor 0 asks for the task's events from the beginning.
            var cursor = 0L
            while (true) {
                val poll = try {
                    calls.call(
                        "capabilities.invoke",
                        tasks("poll", jsonOf("taskId" to id, "cursor" to cursor)),
                        30_000L,
                    )
                } catch (e: CancellationException) {
                    // Coroutine cancellation is rethrown rather than counted as an unanswered
                    // poll.
                    throw e
                } catch (e: Exception) {
                    null
                }
                // Anything but an explicit `ok: true` counts as unanswered and falls through to
                // the give-up check.
                if (poll.get("ok").getBool() == true) {
                    waitingSince = clock.now()
                    val result = poll.get("result")
                    val events = result.get("events").getArr() ?: emptyList()
                    // Without `nextCursor` the cursor advances by the events received: cursor 5
                    // with 3 events becomes 8.
                    cursor = result.get("nextCursor").getLong() ?: (cursor + events.size)
                    _state.update {
                        val updated = read(it, events)
                        // linkAt is set only on the first link, so later link steps do not restart
                        // the code's expiry clock.
                        if (updated.url != null && updated.linkAt == null)
                            updated.copy(linkAt = clock.now())
                        else updated
                    }
                    // A nested `result` object means the task has finished; its absence means it
                    // is still running.
                    val terminal = result.get("result") as? JsonObject
                    if (terminal != null) {
                        // Marked ended before the state changes, so a concurrent sendCancel stops
                        // retrying.
                        ended = true
                        if (terminal["ok"].getBool() == true) {
                            _state.update {
                                it.copy(
                                    phase = Phase.Done,
                                    detail = terminal["data"].get("detail").getStr(),
                                )
                            }
                        } else {
                            val err = terminal["error"]
                            // An "invalid-params" answer to a request with a
                            // service is reported as not supported.
                            val code = err.get("code").getStr()
                                .takeUnless { it == "invalid-params" && service != null }
                                ?: "not-supported"
                            fail(errorText(code, err.get("message").getStr(), title, agentId, service), code)
                        }
                        return
                    }
                } else {
                    val err = poll.get("error")
                    val msg = err.get("message").getStr()
                    // The machine no longer knows this task id, so further polls cannot succeed.
                    if (msg != null && msg.contains("Unknown system task")) {
                        fail("ZenmeRex на компьютере перезапустился. Начните вход заново.")
                        return
                    }
                    // The comparison is strict: with giveUpMs 120000 and pollMs 1000, roughly 120
                    // unanswered polls in a row end the login.
                    if (clock.now() - waitingSince > timing.giveUpMs) {
                        fail("Компьютер перестал отвечать. Проверьте, что он включён, и начните вход заново.")
                        return
                    }
                }
                // The loop sleeps after failed polls too, so an unreachable machine is not
                // hammered.
                clock.sleep(timing.pollMs)
            }
        }

        /** True once the machine accepted the code. */
        suspend fun sendCode(code: String): Boolean {
            // Before the start call has returned there is no task to answer, so the code is not
            // sent.
            val id = taskId ?: return false
            val trimmed = code.trim()
            if (trimmed.isEmpty()) return false
            val res = try {
                calls.call(
                    "capabilities.invoke",
                    tasks(
                        "respond",
                        jsonOf("taskId" to id, "answer" to jsonOf("code" to trimmed)),
                    ),
                    30_000L,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            val ok = res.get("ok").getBool() == true
            // This mirrors the machine's `code` step, so the screen updates without waiting for
            // the next poll.
            if (ok) _state.update { it.copy(codeSent = true, codeIncomplete = false) }
            return ok
        }

        /**
         * Stop the login. The cancel is retried until the machine confirms
         * or the task has already ended.
         */
        suspend fun cancel() {
            // The flag is set even when no task id exists yet, so run() sends the cancel as soon
            // as its start returns.
            cancelled = true
            val id = taskId ?: return
            // A login that already failed or finished is not cancelled again.
            if (ended) return
            sendCancel(id)
        }

        private suspend fun sendCancel(id: String) {
            // There are at most cancelTries attempts, and no sleep after the last. With the
            // defaults that is 10 calls and up to 4.5 s of pauses, plus up to 15 s per call.
            repeat(timing.cancelTries) {
                // The task may end while retries are running, for example when a poll sees the
                // terminal result. A finished task needs no cancel.
                if (ended) return
                val res = try {
                    calls.call(
                        "capabilities.invoke",
                        tasks("respond", jsonOf("taskId" to id, "answer" to jsonOf("cancel" to true))),
                        15_000L,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                if (res.get("ok").getBool() == true) return
                if (it < timing.cancelTries - 1) clock.sleep(timing.cancelRetryMs)
            }
        }
    }

    /**
     * All times are in milliseconds. cancelTries counts calls, not retries after the first.
     */
    internal data class Timing(
        val pollMs: Long = 1_000,
        val giveUpMs: Long = 120_000,
        val recheckMs: Long = 5_000,
        val cancelRetryMs: Long = 500,
        val cancelTries: Int = 10,
    )

    /** Polling and retry timing. */
    @Volatile
    internal var timing = Timing()

    /** How long an issued code stays valid after its link arrived. */
    internal const val CODE_LIFE_MS = 900_000L

    /**
     * Passed as the action text for the shared failure causes.
     */
    private const val RESTART = "нажмите «Перезапустить вход»"

    /** Login failures that come from the machine not reaching the network. */
    private val loginNetworkFailure = Regex(
        "error sending request|timed out|timeout|dns error|failed to lookup|failed to resolve|could not resolve host|getaddrinfo|ENOTFOUND|EAI_AGAIN|ECONNREFUSED|ECONNRESET|ETIMEDOUT|ENETUNREACH|EHOSTUNREACH|network is unreachable|connection (?:reset|refused|closed|aborted)|socket hang up|fetch failed",
        RegexOption.IGNORE_CASE,
    )

    /**
     * A readable text for a failure [code], so the raw machine code never
     * reaches the screen. Codes without their own text fall back to the
     * shared failure cause, then to a non-blank [message].
     */
    fun errorText(
        code: String?,
        message: String?,
        title: String,
        agentId: String? = null,
        service: String? = null,
    ): String = when (code) {
        // Network trouble gets the network text; otherwise the last log
        // line is quoted.
        "login-failed" ->
            if (loginNetworkFailure.containsMatchIn(message ?: "")) {
                // Network failures get the shared network text instead of the raw log line.
                cause(FailureCauses.Cause.NetworkUnreachable, title)
            } else {
                // Only the last non-blank line is quoted: "a\nb\n\n" gives ": b", and a null
                // message gives ".".
                val last = message?.lines()?.lastOrNull { it.isNotBlank() }
                val hint = if (last != null) ": ${last.trim()}" else "."
                "Вход не удался$hint Проверьте код и начните заново."
            }
        "timeout" ->
            "Время на вход вышло. Начните заново."
        "spawn-failed" ->
            "Не удалось начать вход на компьютере." +
                (if (message != null) " $message" else "")
        "store-failed" ->
            "Вход получен, но сервер его не сохранил. Проверьте связь и нажмите «Перезапустить вход»."
        "code-rejected" ->
            if (agentId == "codex" || service != null)
                "Код не подошёл или устарел. Нажмите «Перезапустить вход» и введите на странице новый код."
            else "Код не подошёл. Нажмите «Перезапустить вход», откройте новую ссылку и вставьте код со страницы целиком."
        "cancelled" -> "Вход остановлен."
        "not-supported" ->
            "Для $title вход отсюда пока не работает."
        "not-installed" ->
            "$title не установлен на компьютере — сначала установите его."
        "rate-limited" ->
            "$title просит подождать: было слишком много попыток входа. Подождите несколько минут и нажмите «Перезапустить вход»."
        "not-signed-in" ->
            "Вход закончился, но компьютер не видит, что вы вошли. Попробуйте ещё раз."
        else ->
            FailureCauses.of(code)?.let { cause(it, title) }
                ?: message?.takeUnless { it.isBlank() }
                ?: "Вход не удался."
    }

    /**
     * The shared failure text for [cause], with [RESTART] as the action;
     * network and certificate causes also name the sign-in.
     */
    private fun cause(cause: FailureCauses.Cause, title: String): String =
        FailureCauses.text(
            cause,
            title,
            RESTART,
            if (cause == FailureCauses.Cause.NetworkUnreachable ||
                cause == FailureCauses.Cause.CertificateUntrusted
            ) "входа $title" else null,
        )

    /**
     * Whether a failure with a disabled device code can be retried with
     * browser sign-in: Codex, and OpenCode through OpenAI.
     */
    fun browserFallback(code: String?, agentId: String, service: String? = null): Boolean =
        (agentId == "codex" || (agentId == "opencode" && service == "openai")) &&
            FailureCauses.of(code) == FailureCauses.Cause.DeviceCodeDisabled

    /** Extra advice shown with the sign-in, or null when there is none. */
    fun hint(agentId: String, service: String? = null): String? = when {
        // These conditions match browserFallback: Codex, and OpenCode through OpenAI.
        agentId == "codex" || (agentId == "opencode" && service == "openai") ->
            "OpenAI просит номер телефона? Российские номера он не принимает — откройте ссылку в браузере, где вы уже вошли в ChatGPT, или на телефоне, где ChatGPT уже открыт."
        agentId == "qwen" ->
            "Вход — в подписку Qwen на chat.qwen.ai. Если подписки нет, Qwen Code может работать по ключу: «Сервис моделей» в новом чате."
        else -> null
    }

    /**
     * Whether the paired machine offers the task [kind]. Returns null when
     * the answer could not be read (transport failure or no results), so
     * "could not tell" never reads as either answer.
     */
    suspend fun supported(calls: AgentInstall.Calls, kind: String = KIND): Boolean? {
        val res = try {
            calls.call(
                "capabilities.detect",
                jsonOf("requests" to JsonArray(listOf(AgentInstall.TASKS_REQUEST))),
                30_000L,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        // A reply with no `results` object means the answer could not be read, so null is returned
        // rather than false.
        if (res.get("results") !is JsonObject) return null
        return kind in AgentInstall.kindsOf(res)
    }

    /** A request to the machine's system tasks tool. */
    private fun tasks(method: String, params: JsonObject): JsonObject =
        jsonOf("id" to "tool.systemTasks", "method" to method, "params" to params)

    /**
     * Fold task events into the login state: log lines append (keeping the
     * last [KEEP_LINES]), step records overwrite. Unknown records are
     * ignored.
     */
    internal fun read(state: State, events: List<JsonElement>): State {
        // The input state is not modified; each event produces a new copy.
        var s = state
        for (event in events) {
            // Null when the event has no `data` object; the link fields then read as absent.
            val record = event.get("data") as? JsonObject
            // Events without a string `type` are skipped, as are step ids not handled below.
            when (event.get("type").getStr()) {
                "log" -> event.get("message").getStr()?.let { line ->
                    s = s.copy(lines = (s.lines + line).takeLast(KEEP_LINES))
                }
                "step" -> when (event.get("stepId").getStr()) {
                    "link" -> s = s.copy(
                        phase = Phase.Waiting,
                        url = record.get("url").getStr() ?: s.url,
                        userCode = record.get("userCode").getStr(),
                        needsCode = record.get("needsCode").getBool() == true,
                        onComputer = record.get("onComputer").getBool() == true,
                    )
                    "code" -> s = s.copy(codeSent = true, codeIncomplete = false)
                    "code-incomplete" -> s = s.copy(codeSent = false, codeIncomplete = true)
                    "verify" -> s = s.copy(phase = Phase.Checking)
                }
            }
        }
        return s
    }

    /** The task kind sent for a login into a named account profile. */
    internal const val PROFILE_KIND = "provider.cli.login.profile.v1"

    /**
     * With 200 lines kept, the 201st line drops the oldest.
     */
    private const val KEEP_LINES = 200
}
