package com.zenmerex.app.core.model

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

// The continuation message sent once the provider's usage limit resets, and
// the reset-time estimates it depends on.
object UsageReset {
    const val CONTINUATION_TEXT = "Продолжи с того места, где остановился."
    const val CONTINUATION_TEXT_EN = "Continue from where you left off."

    // The message follows the language the user writes in.
    fun continuationText(userTexts: List<String>): String =
        if (writesInLatin(userTexts)) "Continue from where you left off." else CONTINUATION_TEXT

    // Looks at the last five user messages with code spans and path/number-like
    // words removed, and compares Latin letters against Cyrillic ones.
    fun writesInLatin(userTexts: List<String>): Boolean {
        // Fewer than five messages just uses all of them. With none, both counts are zero and the
        // Cyrillic text wins; ties also go Cyrillic.
        val prose = userTexts.takeLast(5)
            .joinToString(" ")
            .replace(Regex("```[\\s\\S]*?```|`[^`]*`"), " ")
            .split(Regex("\\s+"))
            .filterNot { word ->
                word.any { it == '/' || it == '\\' || it == '.' || it == '_' || it == ':' || it == '=' || it.isDigit() }
            }
            .joinToString(" ")
        // Only the basic Cyrillic block is counted.
        val cyrChars = prose.count { it in '\u0400'..'\u04FF' }
        val latinChars = prose.count { it in 'a'..'z' || it in 'A'..'Z' }
        return latinChars > cyrChars
    }

    const val CONTINUE_PREFIX = "usage-continue-"
    /**
     * Starts with CONTINUE_PREFIX, so isContinuation is also true for pause ids; check isPause
     * first to tell them apart.
     */
    const val PAUSE_PREFIX = "usage-continue-pause-"
    const val PAUSE_AT_PREFIX = "zenmerex-pause-"
    const val PAUSE_TEXT = "Пауза закончилась. Продолжи с того места, где остановился."
    const val MARGIN_MS = 30_000L
    const val RELAY_PASS_MS = 40_000L

    //   AUTO_FRESH_MS: how long after the hit an auto-continue still fires.
    //   AUTO_GRACE_MS: how long past the latest known reset an auto-continue
    //                  still fires.
    const val AUTO_FRESH_MS = 15L * 60L * 1000L
    const val AUTO_GRACE_MS = 30L * 60L * 1000L

    const val SETTING_KEY = "homeagentAutoContinueAfterLimitV1"

    // The latest reset that is still in the future.
    fun estimate(issue: JsonObject?, quota: ProviderUsage?, nowMs: Long = System.currentTimeMillis()): Long? =
        resets(issue, quota).filter { it > nowMs }.maxOrNull()

    // The latest known reset even if it's already in the past.
    fun latest(issue: JsonObject?, quota: ProviderUsage?): Long? = resets(issue, quota).maxOrNull()

    // The end of the pause: the latest reset among upcoming windows that are
    // at least 90 % used, otherwise the earliest upcoming reset.
    fun pauseUntil(quota: ProviderUsage?, nowMs: Long = System.currentTimeMillis()): Long? {
        // A meter without resetAt counts as 0 and is dropped.
        val windows = quota?.meters.orEmpty().filter { (it.resetAt ?: 0L) > nowMs }
        return windows
            .filter { (it.usedPct ?: 0.0) >= 90 }
            .mapNotNull { it.resetAt }
            .maxOrNull()
            ?: windows.mapNotNull { it.resetAt }.minOrNull()
    }

    // Reset times from the issue's usageLimit block (its own reset and every
    // exhausted window) and from quota meters that are used up.
    private fun resets(issue: JsonObject?, quota: ProviderUsage?): List<Long> {
        val out = mutableListOf<Long>()
        issue?.get("usageLimit")?.let { u ->
            u["resetAtMs"].long?.let(out::add)
            u["allWindows"].arr.orEmpty().forEach { w ->
                val remainingPct = (w["remainingPct"] as? JsonPrimitive)?.doubleOrNull
                // Windows without a numeric remainingPct are skipped.
                if (remainingPct != null && remainingPct <= 0.5) w["resetAtMs"].long?.let(out::add)
            }
        }
        quota?.meters.orEmpty().forEach { m ->
            if ((m.usedPct ?: 0.0) >= 99.5) m.resetAt?.let(out::add)
        }
        return out
    }

    // With a known reset, auto-continue until the grace period after it ends;
    // without one, only for a fresh hit that has an upcoming reset estimate.
    fun autoContinues(issue: JsonObject, quota: ProviderUsage?, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Only the issue's resets count here. Example: reset at 10:00 keeps firing until 10:30,
        // even after the reset.
        latest(issue, null)?.let { return nowMs < it + AUTO_GRACE_MS }
        val occurredAt = issue["occurredAt"].long ?: return false
        // Example: a hit at 10:00 without a known reset still fires at 10:14 but not at 10:15.
        return nowMs - occurredAt < AUTO_FRESH_MS && estimate(issue, quota, nowMs) != null
    }

    // False when a usage-reset item is already scheduled or failed on a persisted limit.
    fun needsContinuation(scheduled: List<ScheduledItem>): Boolean =
        scheduled.none { it.trigger == "usage_reset" && (it.status == "scheduled" || it.failureCode == "usage-limit-persisted") }

    /**
     * Same fingerprint always gives the same id; 24 hex chars keep the first 12 digest bytes.
     */
    fun continuationId(fingerprint: String): String =
        CONTINUE_PREFIX + MessageDigest.getInstance("SHA-256").digest(fingerprint.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)

    fun isContinuation(localId: String?): Boolean =
        localId != null && localId.startsWith(CONTINUE_PREFIX)

    fun isPause(localId: String?): Boolean =
        localId != null && (
            localId.startsWith(PAUSE_PREFIX) ||
                localId.startsWith(PAUSE_AT_PREFIX)
            )
}
