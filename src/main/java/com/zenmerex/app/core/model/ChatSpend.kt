package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.roundToLong

/**
 * What a turn cost. Reads the side field `metadata.zenmerexSpendV1`.
 *
 * Unknown versions or missing required numbers give `null`; negative numbers are clamped to
 * zero; an absent optional number is `null` and not `0`.
 */
data class ChatSpend(
  val activeMs: Long,
  val usd: Double,
  val weekPct: Double?,
  /** Label of the norm; present only together with [normMs]. */
  val normLabel: String?,
  val normMs: Long?,
  val stopped: Boolean,
  /** Measured, cost unknown. */
  val unpriced: Boolean = false,
  /** Shown as without limit; cost and week share are left out. */
  val local: Boolean = false,
) {

  /** One-line summary: duration, norm, cost and week share. */
  val line: String get() {
    val parts = StringBuilder()
    parts.append(duration(activeMs))
    if (normMs != null) parts.append(" из ").append(duration(normMs))
    // Unpriced: the usd number is only a lower bound, shown when above zero.
    if (local) parts.append(" · без лимита")
    else if (unpriced && usd > 0.0) parts.append(" · от ").append(money(usd))
    else if (!unpriced) parts.append(" · ").append(money(usd))
    // A local turn never shows the week share.
    if (weekPct != null && !local) parts.append(" · ").append(week(weekPct))
    return parts.toString()
  }

  /** Active time reached twice the norm. */
  val overNorm: Boolean get() = normMs != null && activeMs >= normMs * 2

  companion object {
    const val METADATA_KEY = "homeagentSpendV1"
    private const val DOLLAR = "$"

    fun of(metadata: JsonElement?): ChatSpend? {
      val s = metadata.get(METADATA_KEY) ?: return null
      // Only version 1 is read.
      if (s.get("v").num() != 1.0) return null
      val activeMs = s.get("activeMs").num() ?: return null
      val usd = s.get("usd").num() ?: return null
      // A norm of zero or less counts as absent, which also drops its label.
      val normMs = s.get("norm").get("ms").num()?.takeIf { it > 0.0 }
      return ChatSpend(
        activeMs = activeMs.coerceAtLeast(0.0).toLong(),
        usd = usd.coerceAtLeast(0.0),
        weekPct = s.get("weekPct").num()?.coerceAtLeast(0.0),
        normLabel = if (normMs != null) s.get("norm").get("label").str else null,
        normMs = normMs?.toLong(),
        stopped = s.get("stoppedAt").num() != null,
        unpriced = s.get("unpriced").bool == true,
        local = s.get("local").bool == true,
      )
    }

    /** Duration. Short forms lowercase; above an hour minutes only when non-zero — 3 ч and 3 ч 40 мин. */
    fun duration(ms: Long): String {
      // Rounds to the nearest minute: 90_000 ms gives 2 мин, and 13_200_000 ms gives 220 minutes,
      // which is 3 ч 40 мин.
      val minutes = (ms / 60_000.0).roundToLong().coerceAtLeast(0)
      val h = minutes / 60
      val m = minutes % 60
      return when {
        h == 0L -> "$m мин"
        m == 0L -> "$h ч"
        else -> "$h ч $m мин"
      }
    }

    /** Cost. Two decimals below $1, one below $10, whole dollars from $10 up. */
    fun money(usd: Double): String = DOLLAR + when {
      // 9.96 rounds to "10" in the one-decimal branch, so $9.96 shows as $10.
      usd >= 10 -> usd.roundToLong().toString()
      usd >= 1 -> decimals(usd, 1)
      else -> decimals(usd, 2)
    }

    /** Week share. Below 0.1 % it's not "0 %" but `<0,1 %`. */
    fun week(pct: Double): String = when {
      // This also covers exactly 0.
      pct < 0.1 -> "<0,1 % недели"
      pct < 10 -> decimals(pct, 1) + " % недели"
      else -> pct.roundToLong().toString() + " % недели"
    }

    private fun decimals(v: Double, places: Int): String {
      // Only 1 or 2 places are supported; any other value uses 2.
      val f = if (places == 1) 10L else 100L
      val rounded = (v * f).roundToLong()
      val i = rounded / f
      val d = rounded % f
      if (d == 0L) return i.toString()
      // Comma separator with trailing zeros trimmed: 0.5 gives 0,5, 0.05 gives 0,05, and 2.0 gives
      // 2.
      return "$i,${d.toString().padStart(places, '0').trimEnd('0')}"
    }

    /**
     * Numeric strings like "5" are rejected, as are NaN and infinity.
     */
    private fun JsonElement?.num(): Double? = (this as? JsonPrimitive)
      ?.takeUnless { it.isString }?.doubleOrNull
      ?.takeIf { x -> x.isFinite() }
  }
}
