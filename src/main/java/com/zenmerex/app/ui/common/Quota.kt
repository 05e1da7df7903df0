/*
 * Builds the quota widgets for provider usage: reset-time text, colour thresholds, pill bars, a
 * ring, meter rows, a provider card and a compact inline summary. Data runs from a ProviderUsage
 * into ProviderUsageCard, which renders one QuotaMeterRow per meter; each row draws a LimitBar,
 * and LimitBar reduces to a single-part PartsBar. QuotaInline takes a different path:
 * quotaInlineLines picks the worst meter and expands it through the LimitCards windows. All bars
 * and rings share limitTrack for their background, quotaColor for percent colouring and resetText
 * for reset lines.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.QuotaMeter
import com.zenmerex.app.core.sync.UsageProbe
import com.zenmerex.app.ui.sessions.AgentAvatar
import com.zenmerex.app.ui.sessions.relativeTime
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalExtraColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Used by both PartsBar and the indeterminate ProgressBar, so determinate and indeterminate bars
 * are the same height.
 */
val LimitBarHeight = 10.dp

/**
 * Returns null when no reset time is known; otherwise joins a wall-clock time and a relative
 * delay. Example: a reset 90 minutes ahead gives mins=90 and hours=1, so the delay reads as 1 hour
 * 30 minutes and the wall clock shows only HH:mm.
 */
fun resetText(resetAt: Long?, now: Long = System.currentTimeMillis()): String? {
    if (resetAt == null) return null
    val diff = resetAt - now
    // A reset time equal to now or already past returns the fixed already-reset text instead of a
    // countdown.
    if (diff <= 0) return "уже сброшен"
    val mins = diff / 60_000
    val hours = mins / 60
    // The day and month are added only when the reset is more than 20 hours away, because an HH:mm
    // time alone would be ambiguous across days.
    val wall =
        if (diff > 20 * 3600_000) SimpleDateFormat("d MMM HH:mm", Locale("ru")).format(Date(resetAt))
        else SimpleDateFormat("HH:mm", Locale("ru")).format(Date(resetAt))
    // Whole days are shown from 48 hours onward, using integer division, so 50 hours shows as 2
    // days. Under a minute, mins is 0 and is raised to 1 so the countdown never reads zero.
    val rel = when {
        hours >= 48 -> "${hours / 24} д"
        hours > 0 -> "$hours ч ${mins % 60} мин"
        else -> "${maxOf(mins, 1)} мин"
    }
    return "сброс $wall · через $rel"
}

/**
 * pct is on a 0–100 scale, not a fraction. At 90 or above it returns danger, from 70 up to 90 it
 * returns warning, and below 70 it returns the theme primary; for example, 85 gives warning.
 */
@Composable
fun quotaColor(pct: Double): Color {
    val extra = LocalExtraColors.current
    return when {
        pct >= 90 -> extra.danger
        pct >= 70 -> extra.warning
        else -> MaterialTheme.colorScheme.primary
    }
}

/** Theme-aware “track” colour: the app tokens' card fill when present, otherwise
 *  surfaceContainerHighest. */
@Composable
fun limitTrack(): Color {
    val t = LocalAppTokens.current
    return if (t != null) (if (t.dark) t.card3 else t.card1)
    else MaterialTheme.colorScheme.surfaceContainerHighest
}

/** A limit bar: theme-aware track + rounded fill of any colour. */
@Composable
fun LimitBar(fraction: Float, color: Color = MaterialTheme.colorScheme.primary, modifier: Modifier = Modifier) {
    // One part means PartsBar adds no gap, so this is a plain single-colour pill.
    PartsBar(listOf(fraction to color), modifier)
}

/**
 * A bar showing one budget made of parts. Drawn on Canvas with exactly one track behind all
 * the parts, so each contribution can be seen against the whole.
 */
@Composable
fun PartsBar(parts: List<Pair<Float, Color>>, modifier: Modifier = Modifier) {
    val track = limitTrack()
    // Each part is clamped before summing, but the sum can still exceed 1 (0.6 + 0.7 = 1.3), so it
    // is clamped again for the accessibility progress value. The sum is not used for drawing.
    val total = parts.sumOf { it.first.coerceIn(0f, 1f).toDouble() }.toFloat()
    Canvas(
        modifier.fillMaxWidth().height(LimitBarHeight)
            .progressSemantics(total.coerceIn(0f, 1f)),
    ) {
        // A radius of half the height gives the track and every segment fully rounded ends.
        val r = CornerRadius(size.height / 2)
        drawRoundRect(color = track, cornerRadius = r)
        // The 2dp gap is added after each drawn segment, so the track shows between neighbouring
        // parts; a single part gets no offset.
        val gap = if (parts.size > 1) 2.dp.toPx() else 0f
        // Segments are clipped to the track's rounded outline, so a square-ended join or an
        // overrun never shows outside the pill.
        val clip = Path().apply { addRoundRect(RoundRect(0f, 0f, size.width, size.height, r)) }
        val previousSize = drawContext.size
        // save and restore are paired in finally so the clip is removed even if drawing throws;
        // the draw size is put back as well.
        drawContext.canvas.save()
        try {
            drawContext.transform.clipPath(clip, ClipOp.Intersect)
            var x = 0f
            for ((f, color) in parts) {
                // Each part's width is its fraction of the whole bar, not of the space left, so
                // parts stack from left to right in list order.
                val w = size.width * f.coerceIn(0f, 1f)
                // Zero-width parts draw nothing and do not advance x, so they add no extra gap.
                if (w > 0f) {
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(x, 0f),
                        size = Size(min(w, size.width - x), size.height),
                        cornerRadius = r,
                    )
                    x += w + gap
                }
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }
}

/** A donut: track ring + a 12-o'clock arc of any colour + a slot in the centre. */
@Composable
fun LimitRing(
    fraction: Float,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 64.dp,
    stroke: Dp = 6.dp,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val track = limitTrack()
    // The clamped value drives both the semantics and the sweep, so values outside 0–1 show as
    // empty or full.
    val f = fraction.coerceIn(0f, 1f)
    Box(
        modifier.size(size).progressSemantics(f),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.matchParentSize()) {
            val strokePx = stroke.toPx()
            // Insetting by half the stroke keeps the whole stroke inside the box; without it the
            // ring would be cut off at the edges.
            val inset = strokePx / 2
            val tl = Offset(inset, inset)
            val arcSize = Size(this.size.width - strokePx, this.size.height - strokePx)
            drawArc(track, 0f, 360f, false, tl, arcSize, style = Stroke(strokePx))
            // The sweep starts at -90°, which is 12 o'clock, and runs clockwise for 360·f degrees;
            // at zero only the track ring is drawn.
            if (f > 0f) drawArc(color, -90f, 360f * f, false, tl, arcSize,
                style = Stroke(strokePx, cap = StrokeCap.Round))
        }
        // The slot is composed after the Canvas, so its content sits on top of the ring, centred.
        content()
    }
}

/** ProgressBar: determinate where the fraction is known, indeterminate otherwise, with the
 *  theme-aware track either way. */
@Composable
fun ProgressBar(fraction: Float?, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.primary) {
    // A null fraction switches to the animated indicator, which gets the same height, track and
    // rounded clip so it matches the determinate bar.
    if (fraction != null) {
        LimitBar(fraction, color, modifier)
    } else {
        LinearProgressIndicator(
            modifier.fillMaxWidth().height(LimitBarHeight).clip(CircleShape),
            color = color,
            trackColor = limitTrack(),
            strokeCap = StrokeCap.Round,
        )
    }
}

@Composable
fun QuotaMeterRow(m: QuotaMeter) {
    // A null percent shows a dash in the neutral colour and no bar. Otherwise 73.6 reads as "73%"
    // because toInt truncates, and the bar gets fraction 0.736 in the warning colour.
    val pct = m.usedPct
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(m.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            AppText(
                pct?.let { "${it.toInt()}%" } ?: "—",
                color = pct?.let { quotaColor(it) } ?: MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        if (pct != null) {
            LimitBar(fraction = (pct / 100.0).toFloat(), color = quotaColor(pct), modifier = Modifier.padding(vertical = 6.dp))
        }
        // A QuotaMeter is built from share.of only to get its title for the share text; if
        // shareText returns null, no line is shown.
        m.share?.let { share ->
            LimitCards.shareText(
                share.usedPct, share.allowancePct,
                QuotaMeter(share.of, share.of, null, null, null).title,
            )?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
        }
        resetText(m.resetAt)?.let {
            AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun ProviderUsageCard(u: ProviderUsage, warning: String? = null) {
    val kind = AgentKind.of(u.providerId)
    // The data counts as stale once its age exceeds staleAfterMs. In the status text, outdated()
    // is checked first, so the stronger message wins when both are true.
    val stale = System.currentTimeMillis() - u.fetchedAt > u.staleAfterMs
    Surface(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AgentAvatar(kind, 28.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // The provider title falls back to the raw providerId when AgentKind has no
                    // match. The plan, when present, gets its first character uppercased;
                    // listOfNotNull drops a missing plan.
                    val who = listOfNotNull(
                        kind?.title ?: u.providerId,
                        u.plan?.let { p ->
                            p.replaceFirstChar { it.uppercase() }
                        },
                    ).joinToString(" · ")
                    AppText(who, style = MaterialTheme.typography.titleSmall)
                    val fresh = relativeTime(u.fetchedAt)
                    // The "now" result from relativeTime is shown alone, while other ages get the
                    // "ago" suffix.
                    val age = "обновлено " + if (fresh == "сейчас") fresh else "$fresh назад"
                    AppText(
                        listOfNotNull(
                            age,
                            u.host?.let { "компьютер $it" },
                            usageSourceText(u),
                            u.accountLabel,
                            when {
                                u.outdated() -> "данные устарели"
                                stale -> "может быть устаревшим"
                                else -> null
                            },
                        ).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    warning?.let {
                        AppText(
                            "Живые данные недоступны: $it",
                            color = LocalExtraColors.current.warning,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            Spacer(Modifier.size(6.dp))
            // The message is shown for an empty meter list, and the meter Column below then
            // renders nothing.
            if (u.meters.isEmpty()) {
                AppText("Провайдер не сообщил лимиты", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Outdated data renders faded so it can't pass for live.
            Column(
                if (u.outdated()) Modifier.alpha(0.45f) else Modifier,
            ) {
                u.meters.forEach { QuotaMeterRow(it) }
            }
        }
    }
}

/**
 * Only the exact "machine" source gets the computer-login wording; every other value falls through
 * to the agent-signals wording.
 */
fun usageSourceText(u: ProviderUsage): String = when (u.source) {
    "machine" -> "по входу на компьютере"
    else -> "по сигналам агента"
}

// Lines for the worst meter: the headline first, then the other windows of its card.
fun quotaInlineLines(u: ProviderUsage, now: Long = System.currentTimeMillis()): List<String> {
    // No lines are produced when there is no worst meter or its percent is unknown, and
    // QuotaInline then renders nothing.
    val m = u.worst(now) ?: return emptyList()
    val pct = m.usedPct ?: return emptyList()
    // Outdated data: no fresh reading, how old the last one is, and the capture error if known.
    if (u.outdated(now)) {
        val head = "Лимит «${m.title}»: нет свежих данных"
        val age = "последний замер ${relativeTime(u.fetchedAt, now)} назад, ${usageSourceText(u)}"
        return listOf(head, "$age${u.error?.let { " · ${UsageProbe.errorText(it)}" } ?: ""}")
    }
    // The worst meter leads; the lanes of its window (or the window it belongs to) follow.
    val card = LimitCards.windows(u, now)
    // If the worst meter is a lane (laneOf set), its parent window is used so all sibling lanes
    // are listed. It falls back to the lane itself if the parent is missing; with no matching
    // window, only the headline is returned.
    val window = card.firstOrNull { it.id == m.id }
        ?.let { w -> w.laneOf?.let { p -> card.firstOrNull { it.id == p } } ?: w }
    val title = m.title
    // Example headline: a meter titled X at 87.4% with a known reset gives «X»: 87% followed by "
    // · " and the reset text.
    val head = "Лимит «$title»: ${pct.toInt()}%" + (resetText(m.resetAt, now)?.let { " · $it" } ?: "")
    // Lane lines come first in card order, then one summary line for others when the window has
    // any.
    val rest = window?.let { w ->
        w.lanes.map { LimitCards.laneText(it, w) } +
            listOfNotNull(w.others?.let { LimitCards.othersText(it, w) })
    } ?: emptyList()
    return listOf(head) + rest
}

@Composable
fun QuotaInline(u: ProviderUsage, modifier: Modifier = Modifier) {
    // This checks the worst percent separately to choose the icon tint, and returns early so no
    // empty Column is laid out.
    val pct = u.worst()?.usedPct ?: return
    val lines = quotaInlineLines(u).takeIf { it.isNotEmpty() } ?: return
    val stale = u.outdated()
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(
                Icons.Outlined.Speed,
                null,
                Modifier.size(16.dp),
                tint = if (stale) color else quotaColor(pct),
            )
            AppText(
                lines.first(),
                color = color,
                style = MaterialTheme.typography.labelMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The remaining lines are indented under the headline.
        lines.drop(1).forEach { line ->
            AppText(
                line,
                modifier = Modifier.padding(start = 22.dp),
                color = color,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
