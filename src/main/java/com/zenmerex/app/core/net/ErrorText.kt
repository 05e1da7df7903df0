package com.zenmerex.app.core.net

import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.RpcException
import kotlinx.coroutines.TimeoutCancellationException
import java.io.IOException

/**
 * Turns a thrown exception into one plain sentence a non-technical owner can
 * act on, instead of a raw status code or exception message.
 *
 * Connection-level failures (see [isConnectionFailure] and the phrases in
 * [networkWords]) always get one of the sentences below, never the raw
 * exception message. [own] only handles the leftovers: an [RpcException] that
 * no other branch recognised, or any other error with a non-blank message.
 */
object ErrorText {
    // NO_ANSWER means nothing came back in time; CUT_OFF means the connection
    // dropped before the answer, so the request may or may not have gone through.
    const val NO_ANSWER = "Нет ответа вовремя — компьютер или сервер не ответили"
    const val CUT_OFF = "Связь прервалась до ответа — проверьте, получилось ли, и повторите"
    const val NOT_REACHABLE = "Компьютер или чат сейчас не на связи"
    const val OLD_COMPUTER = "На компьютере старая версия ZenmeRex — обновите её на компьютере и повторите"
    const val SERVER_DOWN = "Сервер временно недоступен — повторите через минуту"
    const val NO_CONNECTION = "Нет связи с сервером — повторите, когда связь вернётся"
    /**
     * Statuses read as a passing server-side problem worth retrying. 401, 403, 404, 413 and 429
     * are matched before this set is consulted.
     */
    private val transientHttp = setOf(408, 425, 500, 502, 503, 504)

    fun of(error: Throwable, fallback: String = "Не получилось"): String {
        // The most specific reading goes first; the fallback only applies to
        // errors no branch recognised.
        return when (error) {
            is NotConnectedException -> NO_CONNECTION
            is NoAnswerException -> NO_ANSWER
            is TimeoutCancellationException -> NO_ANSWER
            is CutOffException -> CUT_OFF
            is HttpException -> when {
                // Order matters: specific codes come first, then the transient set, and any other
                // code is shown with its number.
                error.code == 401 || error.code == 403 ->
                    "Сервер не принял вход — войдите заново"
                error.code == 404 -> "На сервере этого нет — обновите экран"
                error.code == 413 -> "Слишком большой объём для сервера"
                error.code == 429 -> "Сервер просит подождать — повторите через минуту"
                error.code in transientHttp -> SERVER_DOWN
                else -> "Сервер отказал (код ${error.code})"
            }
            is RpcException -> rpc(error.code, error.message) ?: fallback
            is IOException -> when {
                // The structural check runs first. The phrase match below is only a fallback for
                // exceptions whose one clue is their message text.
                isConnectionFailure(error) -> NO_CONNECTION
                networkWords.any { error.message.orEmpty().contains(it, ignoreCase = true) } -> NO_CONNECTION
                else -> own(error.message) ?: fallback
            }
            else -> own(error.message) ?: fallback
        }
    }

    /**
     * A known code wins over the message. Null comes back only for an unknown code with a null or
     * blank message, so the caller's fallback applies.
     */
    private fun rpc(code: String?, message: String?): String? = when (code) {
        "RPC_METHOD_NOT_FOUND" -> OLD_COMPUTER
        "RPC_METHOD_NOT_AVAILABLE", "RPC_SESSION_MACHINE_CONTROL_UNAVAILABLE" ->
            "Компьютер или чат сейчас не на связи"
        "RPC_FORBIDDEN" -> "Нет доступа"
        else -> when {
            message == null -> null
            // This is a case-insensitive substring match, so "Request timed out after 30s" maps to
            // NO_ANSWER.
            message.contains("timed out", ignoreCase = true) ||
                message.contains("timeout", ignoreCase = true) -> NO_ANSWER
            message.equals("Internal error", ignoreCase = true) -> "Сбой на сервере — повторите"
            else -> own(message)
        }
    }

    // Passes a non-blank message through trimmed, rewording the
    // "CLI (...) is not available" error; null or blank gives null.
    private fun own(message: String?): String? {
        // Trimming first makes a whitespace-only message count as blank.
        val text = message?.trim()?.takeIf(String::isNotEmpty) ?: return null
        return agentMissing(text) ?: text
    }

    /**
     * Rewords the "CLI (x) is not available from any configured source" error:
     * this computer has no such AI app installed, and where to fix it.
     */
    private fun agentMissing(message: String): String? {
        // Group 1 is the tool id. It must start with a letter, digit or underscore, so "CLI (-x)"
        // does not match.
        val id = missingAgent
            .find(message)?.groupValues?.get(1)
            ?: return null
        // An id missing from AgentTools is shown raw rather than dropped.
        val name = AgentTools.all.firstOrNull { it.id == id }?.title ?: id
        return "На этом компьютере нет $name — установите его в «Настройки → Компьютеры» " +
            "или выберите другую нейросеть"
    }

    // Connection-level phrases that map an IOException's message to the
    // connection sentence.
    private val networkWords = listOf(
        "end of stream", "connection reset", "connection abort", "connection closed",
        "broken pipe", "failed to connect", "unable to resolve host", "stream was reset",
        "tunnel",
    )

    /**
     * find searches anywhere in the message, so prefixed or wrapped text still matches.
     */
    private val missingAgent =
        Regex("CLI \\(([A-Za-z0-9_][A-Za-z0-9_-]*)\\) is not available from any configured source")
}
