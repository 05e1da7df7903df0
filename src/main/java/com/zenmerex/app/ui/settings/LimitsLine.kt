package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.LimitBar
import com.zenmerex.app.ui.common.PartsBar
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.theme.LocalExtraColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val LaneHues = listOf(Hue.Violet, Hue.Green, Hue.Pink, Hue.Blue, Hue.Amber)

/**
 * Бар одного окна [LimitCards.Window]: при известной доле «остальных» и расходе ниже 90 % —
 * полоса, разрезанная по лейнам и «остальным», иначе обычный бар (от 90 % — цветом опасности).
 * Под баром — по строке на каждый лейн и на «остальных».
 */
@Composable
internal fun WindowScale(window: LimitCards.Window, pct: Double, color: Color) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The split bar is used only below 90 % and only when the others share is known. Otherwise
    // parts stays null and a single bar is drawn.
    val parts = when {
        pct >= 90 -> null
        else -> window.others?.let { others ->
            window.lanes.mapIndexed { i, lane ->
                (lane.sharePct!! / 100).toFloat() to LaneHues[i % LaneHues.size].color()
            } + ((others / 100).toFloat() to color)
        }
    }
    if (parts != null) PartsBar(parts, Modifier.padding(top = 8.dp))
    else LimitBar((pct / 100).toFloat(), if (pct >= 90) LocalExtraColors.current.danger else color,
        Modifier.padding(top = 8.dp))

    // Строка подписи; цветная точка — только когда полоса разрезана по лейнам.
    @Composable fun widthLine(text: String, dot: Color?) = Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dot != null) { ColorDot(dot, 8); Spacer(Modifier.width(8.dp)) }
        AppText(text, color = muted, style = quietStyle())
    }

    // The row index picks the same hue as the segment at that index, so the dots match the bar; a
    // sixth lane reuses the first hue.
    window.lanes.forEachIndexed { i, lane ->
        widthLine(LimitCards.laneText(lane, window), if (parts != null) LaneHues[i % LaneHues.size].color() else null)
    }
    window.others?.let { widthLine(LimitCards.othersText(it, window), if (parts != null) color else null) }
}

/** Время сброса одного лимита: «сброс в HH:mm» (тот же день) / «чт 10:00» (другой день).
 *  `null`, если `resetAt` нет или он уже прошёл. */
fun limitResetText(resetAt: Long?, now: Long = System.currentTimeMillis()): String? {
    // A reset time equal to now counts as already passed.
    val at = resetAt?.takeIf { it > now } ?: return null
    val day = SimpleDateFormat("yyyyMMdd", Locale("ru"))
    // Days are compared as calendar dates in the device time zone, not as a 24-hour span. With now
    // at 23:50 and a reset at 00:10, this counts as another day.
    val sameDay = day.format(Date(at)) == day.format(Date(now))
    val hm = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(at))
    return if (sameDay) "сброс в $hm"
    else "${SimpleDateFormat("EE", Locale("ru")).format(Date(at)).lowercase().trimEnd('.')} $hm"
}

/**
 * Одна строка лимитов: самый исчерпанный лимит — как «Codex · 5ч 80 %» или «5ч 80 %» (с [short]).
 * `null`, когда свежих данных нет. Название провайдера — через [LimitCards.providerTitle].
 */
@Composable
fun rememberLimitsLine(client: HappierClient, short: Boolean = false): String? {
    val usage by client.usage.collectAsState()
    // The time is read inside this block, so staleness is re-checked only when usage or short
    // changes.
    return remember(usage, short) {
        val now = System.currentTimeMillis()
        // Stale providers are dropped, and a missing usedPct ranks as 0.
        usage.values.filter { !it.outdated(now) }
            .mapNotNull { u -> u.worst(now)?.let { u to it } }
            .maxByOrNull { it.second.usedPct ?: 0.0 }
            ?.let { (u, w) ->
                if (short) "${w.title} ${w.usedPct?.toInt()} %"
                else "${LimitCards.providerTitle(u.providerId)} · ${w.title.lowercase()} ${w.usedPct?.toInt()} %"
            }
    }
}
