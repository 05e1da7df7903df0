package com.zenmerex.app.core.sync

import com.zenmerex.app.core.net.CutOffException
import com.zenmerex.app.core.net.NotConnectedException
import com.zenmerex.app.platform.nowMs
import kotlinx.coroutines.delay

/**
 * Retry policy for calls to the PC daemon. A failed call is repeated only while `active` holds
 * and the failure shows that the request never reached the daemon, or the call was cut off on a
 * method that is safe to repeat ([safeToRepeat]). After the [WAIT_MS] budget the call fails with
 * [RECONNECTING] instead of retrying forever.
 */
object MachineRetry {
    /** Capability probe; its failures are never checked against `daemonAway`. */
    const val PROBE_METHOD = "capabilities.detect"

    /** Error code for a method the PC daemon does not expose. */
    const val LACKS_CODE = "RPC_METHOD_NOT_FOUND"

    /** Message thrown when the retry budget runs out; error code [RECONNECTING_CODE]. */
    const val RECONNECTING = "Компьютер переподключается — повторите через минуту"
    const val RECONNECTING_CODE = "machine_reconnecting"

    /** Total retry budget; on exhaustion the call fails with [RECONNECTING]. */
    const val WAIT_MS = 45_000L

    /** Verbs that mark a method as a read. */
    private val readWords = setOf(
        "status", "detect", "list", "get", "read", "stat",
        "probe", "search", "info", "version", "ls",
    )

    /**
     * True when the call never reached the PC daemon: there was no connection, or the RPC
     * method was reported as not available.
     */
    fun notReached(e: Throwable): Boolean =
        e is NotConnectedException ||
            (e is RpcException && e.code == "RPC_METHOD_NOT_AVAILABLE")

    /** True when this RPC failure says the current daemon lacks the requested method. */
    fun lacks(e: Throwable): Boolean {
        if (e !is RpcException) return false
        // Both "RPC_METHOD_NOT_FOUND" and "method_not_found" become "METHOD_NOT_FOUND"; a null
        // code never matches.
        val code = e.code?.uppercase()?.removePrefix("RPC_")
        return code == "METHOD_NOT_FOUND"
    }

    /**
     * Reads the outcome of a probe: no failure means the daemon answered (false), an unreachable
     * or cut-off probe means it is away (true), any other failure leaves it unknown (null).
     */
    fun awayBy(probeFailure: Throwable?): Boolean? = when {
        probeFailure == null -> false
        notReached(probeFailure) || probeFailure is CutOffException -> true
        else -> null
    }

    /**
     * Runs [call], repeating it on retryable failures until [WAIT_MS] has passed, waiting
     * 1 s, 2 s, 3 s and then 5 s between attempts. When a method is reported as not available,
     * [daemonAway] decides: true retries, false fails with [LACKS_CODE] (old PC version),
     * null rethrows the original failure.
     */
    suspend fun <T> run(
        method: String,
        active: () -> Boolean,
        daemonAway: suspend () -> Boolean?,
        now: () -> Long = { nowMs() },
        sleep: suspend (Long) -> Unit = { delay(it) },
        call: suspend () -> T,
    ): T {
        // The deadline is fixed once, so time spent inside failed calls also uses up the 45 s
        // budget.
        val deadline = now() + WAIT_MS
        val delays = listOf(1_000L, 2_000L, 3_000L)
        var attempt = 0
        while (true) {
            try {
                return call()
            } catch (e: Exception) {
                // Once the caller is no longer active, the original failure is rethrown without
                // being classified.
                if (!active()) throw e
                val retry = when {
                    // The method was not available: ask whether the daemon is away or just old.
                    notReached(e) && e is RpcException && method != PROBE_METHOD -> when (daemonAway()) {
                        true -> true
                        false -> throw RpcException(
                            "На компьютере старая версия ZenmeRex — обновите её на компьютере и повторите",
                            LACKS_CODE,
                        )
                        // The state is unknown, so the original failure is rethrown.
                        null -> false
                    }
                    // The request never left the phone, so repeating it is safe.
                    notReached(e) -> true
                    // A cut-off call may have run on the PC; only reads are repeated.
                    e is CutOffException -> safeToRepeat(method)
                    else -> false
                }
                if (!retry) throw e
                // This is checked only after a retryable failure, so one more attempt runs at the
                // deadline before it is thrown.
                if (now() >= deadline) {
                    throw RpcException(RECONNECTING, RECONNECTING_CODE)
                }
                // Waits run 1 s, 2 s, 3 s, then 5 s each, so retries start about 1, 3, 6 and 11 s
                // after the first failure, not counting call time.
                val wait = delays.getOrElse(attempt) { 5_000L }
                // Never overshoot the remaining budget: the fatal outcome comes at the
                // deadline, not after the step that crosses it.
                val remaining = deadline - now()
                // maxOf keeps the wait from going negative when the clock passes the deadline
                // between the two checks.
                sleep(minOf(wait, maxOf(0L, remaining)))
                attempt++
            }
        }
    }

    /** Is this method a read? Splits the name on '.', ':', '_' and '-'; a part matches when it
     *  is a read verb or starts with one followed by an uppercase letter (e.g. "getUser"). */
    fun safeToRepeat(method: String): Boolean {
        // "fs.readFile" splits into "fs" and "readFile", which matches "read" followed by 'F'.
        // "reader" does not match, because 'e' is lowercase.
        val tokens = method.split('.', ':', '_', '-')
        return tokens.any { token ->
            token.lowercase() in readWords ||
                readWords.any { w ->
                    token.length > w.length && token.startsWith(w) && token[w.length].isUpperCase()
                }
        }
    }
}
