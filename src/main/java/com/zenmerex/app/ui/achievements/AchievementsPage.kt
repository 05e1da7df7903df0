/*
 * Renders the achievements tab with Compose. rememberAchievementViews turns the client's
 * achievement state and related data into a list of AchievementView values. AchievementsPage lays
 * that list out as a header (or an empty placeholder), per-group badge grids, a profile-visibility
 * switch, a hint, and a sheet for the opened badge. A card opens either from a tap in BadgeGrid or
 * from an outside request through AchievementNav.card, which the page consumes and resets. One
 * `now` timestamp feeds both grid and header captions, so their relative texts agree.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.achievements.Achievement
import com.zenmerex.app.core.achievements.AchievementFacts
import com.zenmerex.app.core.achievements.AchievementGroup
import com.zenmerex.app.core.achievements.AchievementRarity
import com.zenmerex.app.core.achievements.AchievementSection
import com.zenmerex.app.core.achievements.AchievementView
import com.zenmerex.app.core.achievements.AchievementViews
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.LimitBar
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.common.tapClickable

import kotlinx.coroutines.launch

// ════════════════════════════════════════════════════════════
//  Витрина «Достижений»: шапка (счёт полученного + последние
//  значки), сетки значков по группам, карточка значка — в шите.
// ════════════════════════════════════════════════════════════

/**
 * Полный набор значков вкладки: состояние + факты → ядро.
 */
@Composable
fun rememberAchievementViews(client: HappierClient): List<AchievementView> {
    // Games, movies and plans are never read below; they are collected only so that any change to
    // them recomposes this function and, as remember keys, forces the views to be recomputed.
    val state by client.achievements.state.collectAsState()
    val games by client.games.items.collectAsState()
    val movies by client.movies.items.collectAsState()
    val plans by client.plans.items.collectAsState()
    val sessions by client.sessions.collectAsState()
    // Число ассистентов и групп среди сессий — ключ пересчёта значков.
    val bolt = remember(sessions) {
        // Only the two counts enter the key, so a session change that keeps both counts (for
        // example 2 assistants and 1 group, giving the pair (2, 1)) does not trigger a recompute.
        sessions.values.count { Assistants.isAssistant(it) } to
            sessions.values.count { People.isGroup(it) }
    }
    // Sessions themselves are not a key, only the derived pair `bolt`, so the views are rebuilt
    // only when state, a list or one of the two counts changes.
    return remember(state, games, movies, plans, bolt) {
        AchievementViews.of(state, AchievementFacts.of(
            client.achievementInputs(state, true),
        ))
    }
}

/** Страница достижений целиком. */
@Composable
fun AchievementsPage(client: HappierClient) {
    val views = rememberAchievementViews(client)
    // The state is collected again here because the page needs its `fresh` flag.
    val state by client.achievements.state.collectAsState()
    val visible by client.achievementsVisible.collectAsState()
    val scope = rememberCoroutineScope()

    // Запрошенную извне карточку открываем (по id) и сбрасываем запрос.
    val asked by AchievementNav.card.collectAsState()
    // Holds the id of the achievement whose card is shown; null means no sheet.
    var open by remember { mutableStateOf<String?>(null) }
    // Resetting the request to null lets the same id be requested again later; the resulting rerun
    // with null returns early.
    LaunchedEffect(asked) {
        val id = asked ?: return@LaunchedEffect
        open = id
        AchievementNav.card.value = null
    }

    // Есть новые значки — сообщаем книге, что вкладку открыли.
    LaunchedEffect(state.fresh) {
        // A failure to mark the tab as opened is swallowed, and the effect reruns only when
        // `fresh` changes.
        if (state.fresh) runCatching { client.achievements.opened() }
    }

    // Captured once per views list, so captions stay stable across recompositions until the views
    // change.
    val now = remember(views) { System.currentTimeMillis() }
    val got = views.count { it.got }

    // With no earned badges, the placeholder replaces the score header, but the groups below are
    // still drawn.
    if (got == 0) {
        EmptyAchievements()
    } else {
        AchievementsHead(views, now)
    }

    // Группы — заголовок со счётом и сетка значков в карточке.
    AchievementViews.grouped(views).forEach { (group, members) ->
        Column(
            Modifier.fillMaxWidth().padding(top = 14.dp),
        ) {
            // The count reads, for example, "3 из 10" for three earned out of ten in the group.
            GroupHeading(
                group.title,
                count = "${members.count { it.got }} из ${members.size}",
            )
            CardSurface(Modifier.fillMaxWidth()) {
                // Only the id is stored; the sheet later looks it up in the current views, so it
                // follows recomputed data and closes silently if the id is gone.
                BadgeGrid(members, now) { open = it.a.id }
            }
        }
    }

    // «Видно в профиле» — переключатель видимости; ошибка — строкой ниже.
    var tone by remember { mutableStateOf<String?>(null) }
    Group {
        // `visible != false` treats an unknown (null) visibility as on.
        SwitchRow(
            "Видно в профиле",
            "Другие видят полученные",
            visible != false, Icons.Outlined.Visibility, hue = Hue.Blue,
            onChange = { on ->
                tone = null
                scope.launch {
                    // The previous error is cleared before the call, and a failure's message is
                    // shown under the switch; a null message shows nothing.
                    runCatching { client.setAchievementsVisible(on) }
                        .onFailure { tone = it.message }
                }
            },
        )
    }
    tone?.let {
        AppText(
            it, Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.error, style = quietStyle(),
        )
    }

    Hint(
        "Секретные не видны никому, пока не получены. Новые " +
            "достижения добавляются сами — с обновлениями.",
    )

    // Карточка выбранного значка — в шите.
    open?.let { id ->
        views.firstOrNull { it.a.id == id }?.let { view ->
            AchievementCardSheet(client, view) { open = null }
        }
    }
}

/** Заглушка, пока ни одного значка не получено. */
@Composable
private fun EmptyAchievements() {
    // Shown only when no badge is earned.
    CardSurface(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppText(
                "Пока тихо. Как только появятся первые сообщения — " +
                    "значки начнут вычисляться сами.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// region Сетка значков

/** Сетка ячеек: 2–4 в ряд (5 на широком). */
@Composable
fun BadgeGrid(
    list: List<AchievementView>,
    now: Long,
    others: Boolean = false,
    badge: Dp = 72.dp,
    four: Boolean = false,
    onOpen: (AchievementView) -> Unit,
) {
    // Read outside BoxWithConstraints so the column rule can scale its minimum cell width with the
    // user's font size.
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 14.dp)) {
        // Колонки — по реальной ширине и масштабу шрифта.
        val scale = fontScale.coerceAtLeast(1f)
        // Example at font scale 1: a width of 360dp is under 560, and 360/3 = 120 ≥ 92, so 3
        // columns; at scale 1.5 the minimum is 138 > 120, so 2. With `four` set and a width of
        // 400dp, 100 ≥ 80 gives 4 columns; 560dp or wider always gives 5.
        val columns = when {
            maxWidth >= 560.dp -> 5
            four && maxWidth / 4 >= 80.dp * scale -> 4
            maxWidth / 3 < 92.dp * scale -> 2
            else -> 3
        }
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // An empty list produces no rows at all.
            list.chunked(columns).forEach { chunk ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    chunk.forEach { v ->
                        BadgeCell(
                            v, now, others, badge, Modifier.weight(1f),
                        ) { onOpen(v) }
                    }
                    // Пустые доли хвостового ряда держат ширину ячеек.
                    repeat(columns - chunk.size) {
                        // For example, 7 badges in 3 columns leave a last row of 1 cell plus 2
                        // spacers.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/** Ячейка: бейдж + имя (2 строки) + строка состояния +,
 *  для счётных, полоса прогресса. */
@Composable
private fun BadgeCell(
    v: AchievementView,
    now: Long,
    others: Boolean,
    badge: Dp,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Hidden badges show "???" in place of the title, both on screen and in the spoken label.
    val name = if (v.hidden) "???" else v.a.title
    val line = AchievementViews.caption(v, now)

    Column(
        modifier.tapClickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .semantics(mergeDescendants = true) {
                // Merged semantics make the whole cell one accessibility node announced as name
                // plus caption.
                contentDescription = "$name, $line"
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fresh highlight is suppressed whenever `others` is true.
        AchievementBadge(v.a, lookOf(v), badge, fresh = v.fresh && !others)
        Spacer(Modifier.height(8.dp))
        AppText(
            name,
            color = if (v.got) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
                .copy(fontSize = 13.5.sp, lineHeight = 17.sp),
            fontWeight = if (v.got) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 2,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
        )
        AppText(
            line,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
                .copy(fontSize = 11.5.sp),
            maxLines = 1,
            textAlign = TextAlign.Center,
        )

        // Счётный незаполненный значок с начатым прогрессом — полоса.
        if (!v.got && !v.hidden && v.a.countable && v.progress > 0) {
            Spacer(Modifier.height(4.dp))
            // The fill is progress over goal; for example, 3 of 10 gives 0.3.
            LimitBar(
                v.progress.toFloat() / v.a.goal,
                modifier = Modifier.widthIn(max = 64.dp).fillMaxWidth(),
            )
        }
    }
}

/** Вид бейджа по состоянию значка. */
fun lookOf(v: AchievementView): BadgeLook = when {
    // `got` is checked first, so an earned badge always shows as Got even if it is also hidden.
    v.got -> BadgeLook.Got
    v.hidden -> BadgeLook.Secret
    else -> BadgeLook.NotYet
}

// endregion

// region Шапка: счёт + последние значки

@Composable
private fun AchievementsHead(views: List<AchievementView>, now: Long) {
    // Recounted here rather than passed in; the page shows this header only when the count is
    // above zero.
    val got = views.count { it.got }

    CardSurface(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(
            Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Счёт озвучивается одним узлом.
                Column(
                    Modifier.weight(1f).semantics(mergeDescendants = true) {},
                ) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        AppText(
                            "$got",
                            style = MaterialTheme.typography.headlineMedium
                                .copy(fontSize = 34.sp, lineHeight = 38.sp),
                            fontWeight = FontWeight.Bold,
                        )
                        AppText(
                            " из ${views.size}",
                            Modifier.padding(bottom = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // lastLine may return null, in which case the line is omitted.
                    AchievementViews.lastLine(views, now)?.let {
                        AppText(
                            it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = quietStyle(),
                        )
                    }
                }

                // Три последних полученных значка.
                val latest = AchievementViews.latest(views, 3).map { it.a }
                // Shows up to three of the most recent earned badges, as AchievementViews.latest
                // returns them.
                BadgeFan(latest, size = 52.dp)
            }

            Spacer(Modifier.height(14.dp))
            // coerceAtLeast(1) keeps the divisor non-zero for an empty list; for example, 5 earned
            // of 20 fills 0.25.
            LimitBar(got.toFloat() / views.size.coerceAtLeast(1))
        }
    }
}

// endregion

// region Медальон

private val MEDAL = Achievement(
    id = "medal", section = AchievementSection.Games,
    title = "Достижения", how = "", rarity = AchievementRarity.Rare,
    icon = "trophy", fact = "",
)

/** Медальон достижений — тот же бейдж, не пиктограмма. */
@Composable
fun AchievementsMedal(size: Dp = 34.dp) {
    // Draws the fixed MEDAL achievement, always in the Got look.
    AchievementBadge(MEDAL, BadgeLook.Got, size)
}

/** Пары (группа, значки) в порядке витрины. */
fun groupsOf(views: List<AchievementView>): List<Pair<AchievementGroup, List<AchievementView>>> =
    AchievementViews.grouped(views)

// endregion
