package com.zenmerex.app.core.peers

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds, которые компьютер публикует в состоянии агента сессии
 * (`zenmerex.peerHolds`), решения владельца по ним и листы доверия
 * (`zenmerex.peerTrust`).
 */
object PeerHolds {

    /** Открытый запрос, ждущий решения владельца. */
    data class Hold(
        val key: String,
        /** `"device_transfer"` либо `"lease_approval"`. */
        val kind: String,
        val method: String,
        val path: String,
        val fromMachineId: String,
        val scope: String,
        val pairId: String,
        val requestedAt: Double,
        val expiresAt: Double,
        val preApproved: Boolean,
        val vaultAccess: String? = null,
    )

    /**
     * Исход решения: ответ компьютера либо ошибка канала, чтобы «не удалось
     * связаться» не читалось как отказ владельца.
     */
    sealed interface Answer {
        /** Ответ компьютера. */
        data class Decided(val allowed: Boolean) : Answer

        /** Ответа не было; [reason] — причина. */
        data class Failed(val reason: String) : Answer
    }

    /** Правило доверия для запросов [fromMachineId] по пути с префиксом [pathPrefix]. */
    data class Trust(
        val fromMachineId: String,
        val pathPrefix: String,
        val trusted: Boolean,
    )

    /** Список holds из состояния агента сессии. */
    fun pending(agentState: JsonObject?): List<Hold> {
        /**
         * A missing or non-array "zenmerex.peerHolds" key, or a null state, yields an empty list
         * rather than an error.
         */
        val arr = agentState?.get("zenmerex.peerHolds") as? JsonArray ?: return emptyList()
        /**
         * Entries are kept in published order; a non-object entry is dropped without failing the
         * whole list.
         */
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // A hold without a non-blank key is dropped, since the decision is addressed by that
            // key.
            val key = o["key"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            // Absent fields do not drop the hold: strings become empty, times become 0.0,
            // preApproved becomes false, and vaultAccess stays null.
            Hold(
                key = key,
                // Неизвестный или отсутствующий kind считается переездом.
                kind = o["kind"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it == "lease_approval" || it == "device_transfer" }
                    ?: "device_transfer",
                method = o["method"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                path = o["path"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                fromMachineId = o["fromMachineId"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                scope = o["scope"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                pairId = o["pairId"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                requestedAt = o["requestedAt"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                expiresAt = o["expiresAt"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                preApproved = o["preApproved"]?.jsonPrimitive?.booleanOrNull ?: false,
                vaultAccess = o["vaultAccess"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }

    /** Разобрать ответ `zenmerex.peerHold.decide`; без `allowed` — отказ. */
    fun answerOf(raw: JsonElement): Answer =
        Answer.Decided((raw as? JsonObject)?.get("allowed")?.jsonPrimitive?.booleanOrNull ?: false)

    /** [base] с записанным листом доверия. */
    fun withTrust(base: JsonObject?, entries: List<Trust>): JsonObject = JsonObject(
        base.orEmpty() + (
            "zenmerex.peerTrust" to JsonArray(
                entries.map {
                    // Entries are written in the given order with exactly the field names that
                    // Trust carries.
                    JsonObject(mapOf(
                        "fromMachineId" to JsonPrimitive(it.fromMachineId),
                        "pathPrefix" to JsonPrimitive(it.pathPrefix),
                        "trusted" to JsonPrimitive(it.trusted),
                    ))
                },
            )
        ),
    )
}
