package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.SessionInfo

/** Кружок лимита по одной карточке. */
data class LimitRing(
    val card: LimitCards.Card,
    /** Имя карточки. */
    val name: String,
    /** Короткое название самого загруженного окна или «сброшен». */
    val window: String,
    /** Заполнение самого загруженного окна. */
    val pct: Double,
    /** Данные по этой карточке устарели. */
    val old: Boolean,
    /** Когда последний раз с этим аккаунтом работали (0 — ещё не работали). */
    val usedAt: Long
)

/** Пояснение, когда самих кружков нет. */
internal fun noRingsText(cards: List<LimitCards.Card>): String = when {
    /**
     * The order of the checks matters. A computer login card still waiting for usage outranks the
     * other two messages, even when key cards are present.
     */
    cards.any { it.kind == LimitCards.Kind.ComputerLogin && it.usage == null } ->
        "Появятся, когда компьютер с ZenmeRex будет в сети"
    /**
     * The key-only text is used only when every card is a key card, including when the list is
     * empty.
     */
    cards.any { it.kind != LimitCards.Kind.Key } -> "Лимитов пока не видно"
    else -> "Оплата по ключу · лимиты не видны"
}

/** Когда последний раз с аккаунтом работали: последняя активность сессии на нём,
 *  с поправкой на текущую «думает». */
private fun limitRingsUsedAt(
    sessions: Collection<SessionInfo>,
    state: ConnectedAccounts.State,
    card: LimitCards.Card
): Long = sessions
    .filter { session ->
        session.agent?.id == card.agentId &&
            (card.account?.let { account ->
                ConnectedAccounts.accountOfSession(state, session.metadata)?.key == account.key
            } ?: (card.kind == LimitCards.Kind.ComputerLogin &&
                ConnectedAccounts.choiceOfSession(session.metadata) == null &&
                session.machineId in card.machines))
    }
    .maxOfOrNull { maxOf(it.updatedAt, it.thinkingAt ?: 0L) } ?: 0L

/** Сборка кружков: не больше одного на карточку, по самому загруженному окну. Карточка без usage
 *  или без мер кружка не рисует. Сначала кружки, с которыми работали последними. */
fun limitRings(
    cards: List<LimitCards.Card>,
    sessions: Collection<SessionInfo>,
    state: ConnectedAccounts.State,
    now: Long = System.currentTimeMillis()
): List<LimitRing> = cards.mapNotNull { card ->
    val usage = card.usage?.takeIf { it.meters.isNotEmpty() } ?: return@mapNotNull null
    val windows = LimitCards.windows(usage, now)
    // Windows with no fill are skipped. If all of them are reset, the ring is still drawn, as
    // "сброшен" at 0.
    val worst = windows
        .filter { it.usedPct != null }
        .maxByOrNull { it.usedPct!! }
    // Заполнения не видно ни у одного окна, а сброшены не все — кружок не рисуем.
    if (worst == null && windows.any { !it.reset }) return@mapNotNull null
    LimitRing(
        card = card,
        name = LimitCards.name(card),
        window = worst?.title?.let { shortWindow(it) } ?: "сброшен",
        pct = worst?.usedPct ?: 0.0,
        old = LimitCards.old(usage, now),
        usedAt = limitRingsUsedAt(sessions, state, card)
    )
}.sortedByDescending { it.usedAt }

/** Короткое название окна лимита: «5 часов» → «5 ч», первая буква строчная. */
fun shortWindow(title: String): String {
    // Only the exact "5 часов" is shortened. Other titles only get their first letter lowercased.
    val s = title.replace("5 часов", "5 ч")
    return s.replaceFirstChar { it.lowercase() }
}

/** Сколько кружков влезает в одну строку — от ширины панели и масштаба шрифта:
 *  64 на кружок, от 2 до 4. */
fun ringSlots(width: Dp, fontScale: Float): Int =
    (width.value / (64f * maxOf(1f, fontScale))).toInt().coerceIn(2, 4)

/** Сколько кружков показать в строке и сколько спрятать за «+N»: помещаются — все;
 *  не влезли — последняя ячейка отдаётся под «+N». Итог: [показанные кружки, N]. */
fun ringsInRow(count: Int, slots: Int): Pair<Int, Int> = when {
    // When the rings overflow, the "+N" takes the last cell, so N counts that cell as well. For
    // example, 6 rings in 4 slots show 3 rings and "+3". When count equals slots, every ring is
    // shown and N is 0.
    count > slots -> (slots - 1) to (count - slots + 1) // в строке видны, остаток — за +N
    else -> count to 0
}

/** Полоса кружков лимита. `alwaysIdleFrame` — рамки на каждую ячейку строки. */
@Composable
internal fun LimitRingsRow(
    list: List<LimitRing>,
    modifier: Modifier = Modifier,
    alwaysIdleFrame: Boolean = false
) {
    BoxWithConstraints(modifier.fillMaxWidth().padding(top = 14.dp)) {
        // For example, a 300 dp panel at font scale 1.3 gives 300 / 83.2 = 3.6, which becomes 3
        // slots.
        val slots = ringSlots(maxWidth, LocalDensity.current.fontScale)
        // Cells split the width equally. With "+N", shown plus one equals slots, so the row never
        // runs past the width.
        val cell = maxWidth / slots
        val (shown, rest) = ringsInRow(list.size, slots)
        val row = list.take(shown)
        // Полный ряд или рамки — от левого края; неполный ряд — равномерно по ширине.
        val arrangement = if (alwaysIdleFrame || row.size + (if (rest > 0) 1 else 0) >= slots)
            Arrangement.Start else Arrangement.SpaceEvenly
        Row(Modifier.fillMaxWidth(), horizontalArrangement = arrangement) {
            if (alwaysIdleFrame) repeat(slots) { RingFrame(Modifier.width(cell)) }
            row.forEach { ring -> RingCell(ring, Modifier.width(cell)) }
            if (rest > 0) MoreRings(rest, Modifier.width(cell))
        }
    }
}
