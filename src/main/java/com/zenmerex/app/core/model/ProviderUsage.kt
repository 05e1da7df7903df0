/*
 * Turns a provider's JSON usage record into a quota snapshot, then says whether that snapshot is
 * too old and which meter is the most used. parse reads the record value and takes the timing
 * fields from the separate meta element when the record lacks them. It builds one QuotaMeter for
 * each meter entry that has a meterId. outdated and worst both take the current time as a
 * parameter, which defaults to the system clock.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// ---------- Domain ----------

/** Снимок лимитов провайдера. */
data class ProviderUsage(
    val recordId: String,
    val providerId: String,
    val plan: String?,
    val accountLabel: String?,
    /** Момент снимка (ms since epoch). 0 — неизвестен. */
    val fetchedAt: Long,
    val staleAfterMs: Long,
    /** Состояние записи. */
    val state: String?,
    val meters: List<QuotaMeter>,
    /** Откуда пришёл снимок. */
    val source: String? = null,
    /** Узел, с которого пришёл снимок. */
    val host: String? = null,
    /** Идентификатор машины-источника. */
    val machineId: String? = null,
    /** Идентификатор аккаунта записи. */
    val accountSubjectId: String? = null,
    /** Ошибка записи; null — ошибки нет. */
    val error: String? = null,
) {
    /**
     * The age limit is the larger of OUTDATED_MS and staleAfterMs, so a short staleAfterMs of
     * 300000 still allows two hours (7200000 ms). An unknown fetchedAt of 0 makes any present-day
     * now count as outdated.
     */
    fun outdated(now: Long = System.currentTimeMillis()): Boolean =
        now - fetchedAt > maxOf(OUTDATED_MS, staleAfterMs)

    /** Самый загруженный счётчик среди тех, что ещё не сброшены к [now]. */
    fun worst(now: Long = System.currentTimeMillis()): QuotaMeter? =
        meters
            .filter { it.usedPct != null && (it.resetAt == null || it.resetAt > now) }
            .maxByOrNull { it.usedPct!! }

    companion object {
        /** Минимальный возраст снимка (~2ч), после которого он считается устаревшим. */
        const val OUTDATED_MS = 2 * 60 * 60 * 1000L

        /**
         * Returns null only when providerId is missing. If neither the record nor meta has them,
         * fetchedAt defaults to 0 and staleAfterMs to five minutes. source, host, machineId and
         * error keep their defaults here.
         */
        fun parse(recordId: String, v: JsonElement, meta: JsonElement?): ProviderUsage? {
            val providerId = v["providerId"].getStr() ?: return null
            // A meter entry without a meterId is dropped, and the rest of the record is still
            // parsed.
            val meters = v["meters"].getArr().orEmpty().mapNotNull { m ->
                val meterId = m["meterId"].getStr() ?: return@mapNotNull null
                // Доля: utilizationPct → 100 − remainingPct → used/limit → иначе null.
                val used = m["utilizationPct"].parseNum()
                    ?: m["remainingPct"].parseNum()?.let { 100.0 - it }
                    ?: run {
                        val u = m["used"].parseNum()
                        val l = m["limit"].parseNum()
                        // The l > 0 check avoids dividing by zero; for example, used 30 and limit
                        // 120 give 25.0.
                        if (u != null && l != null && l > 0) u / l * 100.0 else null
                    }
                // A share block without its own meterId gives no share, but the meter itself is
                // kept.
                val share = m["shareOfWindow"]?.let { s ->
                    val shareId = s["meterId"].getStr() ?: return@let null
                    QuotaMeter.Share(shareId, s["usedPct"].parseNum(), s["allowancePct"].parseNum())
                }
                // The label falls back to meterId, and resetAtMs is preferred over resetsAt.
                QuotaMeter(
                    id = meterId,
                    label = m["label"].getStr() ?: meterId,
                    usedPct = used,
                    resetAt = m["resetAtMs"].getLong() ?: m["resetsAt"].getLong(),
                    status = m["status"].getStr(),
                    model = m["details"]["modelDisplayName"].getStr(),
                    share = share,
                )
            }
            return ProviderUsage(
                recordId = recordId,
                providerId = providerId,
                plan = v["planLabel"].getStr(),
                accountLabel = v["accountLabel"].getStr(),
                fetchedAt = v["fetchedAtMs"].getLong() ?: meta["fetchedAt"].getLong() ?: 0L,
                staleAfterMs = v["staleAfterMs"].getLong() ?: meta["staleAfterMs"].getLong()
                    ?: 5 * 60 * 1000L,
                state = v["state"].getStr(),
                meters = meters,
                accountSubjectId = v["accountSubject"]["id"].getStr() ?: v["recordKey"]["accountSubjectId"].getStr(),
            )
        }

        /**
         * Parses the primitive's text content, so numeric strings and numbers both work;
         * non-numeric text or a non-primitive gives null.
         */
        private fun JsonElement?.parseNum(): Double? =
            (this as? JsonPrimitive)?.content?.toDoubleOrNull()
    }
}
