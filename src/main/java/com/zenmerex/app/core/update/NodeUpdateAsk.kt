/*
 * Encodes a node update request as versioned JSON inside Base64 and decodes it back with strict
 * checks. It also runs the round trip for a request. The request is written to the machine's ask
 * key with a conditional write. That same key is then polled until the node stores a phase against
 * the same id. Only the random id ties a reply to its request, so values carrying other ids are
 * ignored.
 */
package com.zenmerex.app.core.update

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.platform.nowMs
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Update request for a node, stored in the key-value store as Base64-encoded JSON. */
data class NodeUpdateAsk(
    val id: String,
    val at: Long,
    val by: String? = null,
    val force: Boolean = false,
    val phase: String? = null,
    val message: String? = null,
    val retry: Boolean = false,
    val back: Boolean = false,
) {
    fun toValue(): String = B64.enc(
        buildJsonObject {
            // fromValue rejects any value whose version is not 1. Optional flags and strings are
            // written only when set, so a reader treats a missing key as false or null.
            put("v", 1)
            put("id", id)
            put("at", at)
            if (by != null) put("by", by)
            put("force", force)
            if (retry) put("retry", true)
            if (back) put("back", true)
            if (phase != null) put("phase", phase)
            if (message != null) put("message", message)
        }.toString().encodeToByteArray(),
    )

    companion object {
        // Default deadline for ask, 60 seconds.
        const val TAKE_MS = 60_000L
        const val STALE_MS = 600_000L

        // Any failure to decode, parse or cast the root to an object yields null rather than
        // throwing.
        fun fromValue(value: String): NodeUpdateAsk? = runCatching {
            val obj = HJson.parseToJsonElement(B64.dec(value).decodeToString()) as JsonObject
            fun str(key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull
            val version = obj["v"] as? JsonPrimitive ?: return null
            if (version.longOrNull != 1L) return null
            // A blank or missing id, or an "at" that is not an integer, rejects the whole value.
            val id = str("id")?.takeIf { it.isNotBlank() } ?: return null
            val at = (obj["at"] as? JsonPrimitive)?.longOrNull ?: return null
            // Flags are compared as text, so a JSON true or the string "true" both count; anything
            // else is false.
            NodeUpdateAsk(
                id = id,
                at = at,
                by = str("by"),
                force = str("force") == "true",
                phase = str("phase"),
                message = str("message"),
                retry = str("retry") == "true",
                back = str("back") == "true",
            )
        }.getOrNull()

        /**
         * Writes a new update request for [machineId] and polls until the node
         * reports a phase for it or [takeMs] runs out.
         *
         * Returns null on accepted, or a user-visible error. A failed phase
         * returns the node's message when it sent one.
         */
        suspend fun ask(
            machineId: String,
            by: String?,
            force: Boolean,
            kvGet: suspend (String) -> Pair<String?, Long>?,
            kvSet: suspend (String, String, Long) -> Long?,
            now: () -> Long = ::nowMs,
            pollMs: Long = 2_000L,
            takeMs: Long = TAKE_MS,
            retry: Boolean = false,
            back: Boolean = false,
        ): String? {
            val key = NodeUpdateState.askKey(machineId)
            val ask = NodeUpdateAsk(
                id = UUID.randomUUID().toString(),
                at = now(),
                by = by,
                force = force,
                retry = retry,
                back = back,
            )
            val value = ask.toValue()
            // Up to three attempts; stops at the first successful write.
            val written = (0 until 3).any {
                // Each attempt rereads the key so the expected modification value is current; -1
                // is passed when the key is absent.
                val prior = kvGet(key)
                val expectedMod = prior?.second ?: -1L
                kvSet(key, value, expectedMod) != null
            }
            if (!written) return "Не удалось передать команду компьютеру"

            val started = now()
            // The wait comes before each read, so with the defaults about 30 polls fit in 60
            // seconds. Read errors, unparsable values and other ids are skipped. Phases other than
            // accepted or failed keep the loop going.
            while (now() - started < takeMs) {
                delay(pollMs)
                val current = runCatching { kvGet(key) }.getOrNull()?.first ?: continue
                val seen = fromValue(current) ?: continue
                if (seen.id != ask.id) continue
                when (seen.phase) {
                    "accepted" -> return null
                    "failed" -> return seen.message
                        ?: if (back) "ZenmeRex не смог вернуться на прежнюю версию" else "ZenmeRex не смог обновиться"
                }
            }
            // Reached when the deadline passes with no accepted or failed phase for this id.
            return "Компьютер не принял команду за минуту: компьютер выключен или спит, либо ZenmeRex на нём ещё не обновился до версии с удалённым «Обновить сейчас»"
        }
    }
}
