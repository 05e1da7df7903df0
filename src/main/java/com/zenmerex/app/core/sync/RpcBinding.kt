package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Seals a session call and opens the answer; every seal draws a fresh random call id.
 */
object RpcBinding {
    /** Text shown for [REQUEST_CLOCK_SKEW]. */
    const val CLOCK_SKEW_TEXT = "Часы этого устройства и компьютера расходятся больше чем на 10 минут — проверьте время на обоих"

    /**
     * Refusal code: the computer's build is too old for this call.
     */
    const val UPDATE_REQUIRED = "RPC_UPDATE_REQUIRED"

    /**
     * Refusal code: the clocks of this device and the computer are too far apart; the refusal carries the computer's time in `now`.
     */
    const val REQUEST_CLOCK_SKEW = "RPC_REQUEST_CLOCK_SKEW"

    /**
     * Refusal code: the computer has already run this exact call.
     */
    const val REQUEST_REPLAYED = "RPC_REQUEST_REPLAYED"

    /**
     * The whole error body of a computer that could not open the sealed params.
     */
    private const val UNOPENED_PARAMS_ERROR = "Invalid RPC params"

    /** Version of the sealed envelope. */
    private const val VERSION = 2L

    /** Keys a sealed answer may carry. */
    private val RESPONSE_KEYS = setOf("v", "k", "c", "r")

    /**
     * What is sent as the call's params.
     *
     * [callId] is what the answer has to echo.
     */
    class Sealed(
        val params: JsonObject,
        val callId: String,
    )

    /** The computer's time from a [REQUEST_CLOCK_SKEW] refusal, or null for anything else. */
    fun clockOf(value: JsonElement?): Long? =
        (value as? JsonObject)?.takeIf { it["errorCode"].str == REQUEST_CLOCK_SKEW }?.get("now")?.long

    /** Seals [method]+[params] for one attempt with a fresh call id and the current clock. */
    fun seal(
        method: String,
        params: JsonElement,
        cipher: ContentCipher,
        nowMs: Long,
        randomBytes: (Int) -> ByteArray = Crypto::randomBytes,
    ): Sealed {
        val callId = randomBytes(16).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        val plaintext = jsonOf("v" to VERSION, "k" to "req", "m" to method, "c" to callId, "t" to nowMs, "p" to params)
        return Sealed(jsonOf("v" to VERSION, "sealed" to cipher.encrypt(plaintext)), callId)
    }

    /** Targets that have already given a genuine sealed answer. */
    class BoundTargets {
        private val targets = MutableStateFlow<Set<String>>(emptySet())

        internal fun contains(target: String): Boolean = targets.value.contains(target)

        /** Records that [target] gave a genuine sealed answer. */
        internal fun answered(target: String) {
            targets.update { it + target }
        }
    }

    class ClockOffsets {
        private val offsets = MutableStateFlow<Map<String, Long>>(emptyMap())

        fun of(target: String): Long = offsets.value[target] ?: 0L

        /**
         * Records how far [target]'s clock is off: its time [theirs] is taken against the midpoint of [sentAt] and [answeredAt].
         */
        fun learn(target: String, theirs: Long, sentAt: Long, answeredAt: Long) {
            offsets.update { it + (target to (theirs - (sentAt + answeredAt) / 2)) }
        }
    }

    /** What opening an answer came to. */
    sealed interface Answer {
        /** The computer's own result. */
        class Result(val value: JsonElement?) : Answer

        /** The computer answered like a build that cannot open sealed calls. */
        data object ReleasedResponder : Answer
    }

    /**
     * Opens a sealed answer; the decrypted body has to echo [callId].
     */
    @Throws(RpcException::class)
    fun open(result: JsonElement?, callId: String, cipher: ContentCipher, target: String, bound: BoundTargets): Answer {
        // A refusal in clear is thrown with its known text, or with the text that came with it.
        if (result is JsonObject) {
            val word = result["errorCode"].str
            if (result["error"].str != null && word != null) throw RpcException(refusalMessage(word) ?: result["error"].str!!, word)
        }
        val plaintext = result.str?.let(cipher::decrypt) as? JsonObject
        val answer = plaintext?.takeIf { object_ -> object_.keys.all { it in RESPONSE_KEYS } }
        if (answer != null && answer["v"].long == VERSION && answer["k"].str == "res" && answer["c"].str == callId) {
            bound.answered(target)
            return Answer.Result(answer["r"])
        }

        // Anything but the exact unopened-params error is treated as a failed check.
        if (plaintext == null || plaintext.keys != setOf("error") || plaintext["error"].str != UNOPENED_PARAMS_ERROR) {
            throw RpcException(refusalMessage(UPDATE_REQUIRED)!!, UPDATE_REQUIRED)
        }
        if (bound.contains(target)) throw RpcException(
            "Компьютер ответил как старая версия ZenmeRex, хотя раньше отвечал как новая. Если его откатили, перезапустите приложение",
            UPDATE_REQUIRED,
        )
        return Answer.ReleasedResponder
    }

    /** Opens an answer that is not bound to a call id; a body that is not a string comes back as it is. */
    fun openUnbound(result: JsonElement?, cipher: ContentCipher): JsonElement? {
        if (result is JsonObject) {
            val word = result["errorCode"].str
            if (result["error"].str != null && word != null) throw RpcException(refusalMessage(word) ?: result["error"].str!!, word)
        }
        val answer = result.str
        return if (answer != null) cipher.decrypt(answer) else result
    }

    /** The text for a known refusal code, or null for a code this build does not know. */
    private fun refusalMessage(code: String): String? = when (code) {
        REQUEST_CLOCK_SKEW -> CLOCK_SKEW_TEXT
        REQUEST_REPLAYED -> "Компьютер уже получал этот вызов и не выполнил его повторно"
        UPDATE_REQUIRED -> "Вызов не прошёл проверку подлинности. Обновите ZenmeRex на компьютере и в приложении"
        else -> null
    }
}
