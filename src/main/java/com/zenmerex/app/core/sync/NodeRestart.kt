/*
 * Models a request to restart the program on one machine, stored in a key-value store as
 * Base64-encoded JSON, along with the machine's reply, which is kept as a phase. toValue and
 * fromValue convert the record to and from that stored text. ask writes a fresh request under
 * key(machineId) and checks the record's version while doing so. It then polls the same key until
 * the phase reaches Done or Failed, nothing accepts the request within takeMs, or waitMs runs out,
 * and reports each phase change through onStatus.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.platform.nowMs
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.util.UUID

/**
 * Запрос на перезапуск ZenmeRex на компьютере и ответ компьютера на него.
 */
data class NodeRestart(
    val id: String,
    val at: Long,
    val by: String? = null,
    val phase: Phase? = null,
    val phaseAt: Long? = null,
    val message: String? = null,
) {
    /** Копия запроса с ответом компьютера: фазой, её временем и сообщением. */
    fun answered(phase: Phase, at: Long, message: String? = null): NodeRestart =
        copy(phase = phase, phaseAt = at, message = message)

    /**
     * Optional fields are left out rather than written as null, so fromValue reads them back as
     * null.
     */
    fun toValue(): String = B64.enc(
        buildJsonObject {
            put("v", 1)
            put("id", id)
            put("at", at)
            if (by != null) put("by", by)
            if (phase != null) put("phase", phase.wire)
            if (phaseAt != null) put("phaseAt", phaseAt)
            if (message != null) put("message", message)
        }.toString().encodeToByteArray()
    )

    /**
     * fromValue matches records by their wire strings, and an unknown string decodes to a null
     * phase instead of failing.
     */
    enum class Phase(val wire: String) {
        Accepted("accepted"),
        Restarting("restarting"),
        Done("done"),
        Failed("failed"),
    }

    companion object {
        /**
         * 10 × 60,000 = 600,000 ms, which is ten minutes.
         */
        const val STALE_MS = 10 * 60_000L

        const val POLL_MS = 15_000L

        /** Сколько телефон ждёт до того, как просто признать компьютер недоступным. */
        const val WAIT_MS = 5 * 60_000L

        /** Сколько ждать, пока компьютер примет запрос. */
        const val TAKE_MS = 60_000L

        /**
         * Each machineId gets its own record, so requests for different machines never share a
         * key.
         */
        fun key(machineId: String) = "zenmerex.nodeRestart.v1.$machineId"

        /**
         * Returns null instead of throwing when the text is not Base64 JSON, when the root is not
         * an object, when "v" is not 1, or when id is missing or blank or at is missing.
         */
        fun fromValue(value: String): NodeRestart? {
            return runCatching {
                val obj = HJson.parseToJsonElement(B64.dec(value).decodeToString()) as JsonObject
                // Both helpers return null for a field that is absent or not a primitive, and long
                // also returns null when the text is not a whole number.
                fun str(name: String): String? = (obj[name] as? JsonPrimitive)?.contentOrNull
                fun long(name: String): Long? = (obj[name] as? JsonPrimitive)?.longOrNull

                if (long("v") != 1L) return null
                val id = str("id")?.takeIf { it.isNotBlank() } ?: return null
                val at = long("at") ?: return null
                NodeRestart(
                    id = id,
                    at = at,
                    by = str("by"),
                    phase = str("phase")?.let { w -> Phase.entries.firstOrNull { p -> p.wire == w } },
                    phaseAt = long("phaseAt"),
                    message = str("message"),
                )
            }.getOrNull()
        }

        /**
         * Записывает запрос в KV по ключу [key] и опрашивает ответ компьютера,
         * сообщая о ходе через [onStatus]. Возвращает true, когда компьютер
         * снова на связи после перезапуска.
         */
        suspend fun ask(
            machineId: String,
            by: String,
            kvGet: suspend (String) -> Pair<String, Long>?,
            kvSet: suspend (String, String, Long) -> Long?,
            onStatus: (String) -> Unit,
            now: () -> Long = ::nowMs,
            pollMs: Long = 2_500L,
            takeMs: Long = TAKE_MS,
            waitMs: Long = WAIT_MS,
        ): Boolean {
            val key = key(machineId)
            // The random id tells this request apart from earlier or competing requests on the
            // same key.
            var ours = NodeRestart(id = UUID.randomUUID().toString(), at = now(), by = by)
            onStatus("Отправляю команду компьютеру…")
            // kvSet получает версию текущей записи или -1, если записи нет.
            var written = false
            // There are up to three attempts, and each one rereads the current version. If another
            // write lands between the get and the set, kvSet returns null and the next attempt
            // retries. Exceptions from kvGet or kvSet are not caught here.
            repeat(3) {
                if (!written) {
                    val current = kvGet(key)?.second ?: -1L
                    if (kvSet(key, ours.toValue(), current) != null) written = true
                }
            }
            if (!written) error("Не удалось передать команду компьютеру")

            val startedAt = now()
            var seenPhase: Phase? = null
            // Time is counted from after the write, and the delay comes first, so the first read
            // happens pollMs after the start.
            while (now() - startedAt < waitMs) {
                delay(pollMs)
                // A failed read counts as a missing record, and polling continues.
                val fetched = try { kvGet(key) } catch (_: Throwable) { null }
                val theirs = fetched?.first?.let(::fromValue) ?: continue
                // A request with an equal or later at replaces ours. For example, if ours has
                // at=1000 and theirs has at=1200, theirs is adopted, and seenPhase carries over
                // unchanged.
                if (theirs.id != ours.id) {
                    // Более старый чужой запрос пропускаем, более новый считаем своим.
                    if (theirs.at < ours.at) continue
                    ours = theirs
                }
                // A status is reported only when the phase changes. With takeMs=60,000, a record
                // still without a phase at 62,500 ms ends the wait.
                if (theirs.phase == seenPhase) {
                    if (theirs.phase == null && now() - startedAt > takeMs) {
                        onStatus(
                            "Компьютер не принял команду за минуту: компьютер выключен " +
                                "или спит, либо ZenmeRex на нём ещё не обновился до версии " +
                                "с «Перезапустить ZenmeRex»",
                        )
                        return false
                    }
                    continue
                }
                seenPhase = theirs.phase
                when (theirs.phase) {
                    Phase.Accepted -> onStatus("Компьютер принял команду — останавливаю работу агентов…")
                    Phase.Restarting -> onStatus("Перезапускаю ZenmeRex…")
                    Phase.Done -> {
                        onStatus("Компьютер снова на связи")
                        return true
                    }
                    Phase.Failed -> {
                        onStatus("Не удалось перезапустить ZenmeRex: ${theirs.message ?: "без подробностей"}")
                        return false
                    }
                    // This is reached when the phase goes back to null after a non-null value. The
                    // takeMs limit then applies again, still measured from startedAt.
                    null -> Unit
                }
            }
            // Integer division: 300,000 ms shows as 5, and 90,000 ms would show as 1.
            onStatus("Компьютер не вышел на связь за ${waitMs / 60_000} минут")
            return false
        }
    }
}
