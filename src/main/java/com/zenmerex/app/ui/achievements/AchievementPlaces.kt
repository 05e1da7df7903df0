/*
 * Draws the achievement UI: a row for navigation and settings with the latest badges and the
 * earned count, another person's shelf as a row and a sheet, a toast for newly earned
 * achievements, and an inline line for new achievements. Own achievements come from
 * rememberAchievementViews and client.achievements.state. Another person's list is loaded by
 * client.achievementsOf, turned into views by othersViews, and passed from PersonAchievementsRow
 * to PersonAchievementsSheet and then AchievementCardSheet. The toast takes batches from
 * client.achievements.fresh into current, copies them into shown for the exit animation, and sends
 * taps through AchievementNav.asks.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.achievements.Achievement
import com.zenmerex.app.core.achievements.AchievementCatalog
import com.zenmerex.app.core.achievements.AchievementView
import com.zenmerex.app.core.achievements.AchievementViews
import com.zenmerex.app.core.achievements.Earned
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.GlassPanel
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.LocalBarInsets
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.SettingsMenuRow
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.common.tapClickable
import com.zenmerex.app.ui.theme.LocalAppTokens

import kotlinx.coroutines.delay

/** Сколько держится плашка нового достижения. */
private const val TOAST_MS = 4_000L

/** Последние бейджи и число полученных достижений. */
@Composable
private fun LatestAndCount(list: List<AchievementView>) {
    // Only earned views are counted. The number is drawn only when it is above zero, so a user
    // with nothing earned sees the badge row alone. Three is the count passed to
    // AchievementViews.latest.
    val got = list.count { it.got }
    Row(verticalAlignment = Alignment.CenterVertically) {
        BadgeRow(list = AchievementViews.latest(list, 3).map { it.a }, size = 22.dp)
        if (got > 0) {
            AppText(
                got.toString(),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun AchievementsRow(client: HappierClient, onClick: () -> Unit) {
    val list = rememberAchievementViews(client)
    // The state is collected, so the row recomposes whenever the fresh flag changes.
    val fresh = client.achievements.state.collectAsState().value.fresh
    NavRow(
        title = "Достижения",
        picture = {},
        content = { LatestAndCount(list) },
        fresh = fresh,
        onClick = onClick,
    )
}

@Composable
fun AchievementsMenuRow(client: HappierClient, on: Boolean, onClick: () -> Unit) {
    val list = rememberAchievementViews(client)
    // The fresh marker is suppressed while the row is on. For example, on = true with fresh = true
    // gives false, so an open section shows no marker for itself.
    SettingsMenuRow(
        leading = {},
        title = "Достижения",
        icon = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
        trailing = { LatestAndCount(list) },
        on = on,
        fresh = client.achievements.state.collectAsState().value.fresh && !on,
        onClick = onClick,
    )
}

// ── Чужая полка ───────────────────────────────────────────────────────────────────────────
/** Полученные достижения другого человека, известные каталогу; новые сверху. */
private fun othersViews(got: List<Pair<String, Long>>): List<AchievementView> =
    got.mapNotNull { (id, at) ->
        AchievementCatalog.of(id)?.let {
            // Each id the catalog knows becomes a view marked seen = true, so another person's
            // achievements never count as unseen here. Ids the catalog does not know are dropped
            // by mapNotNull. Every view built here has a non-null earned, which is what makes the
            // earned!! in the sort below hold.
            AchievementView(it, Earned(id, at, seen = true), it.goal)
        }
    }.sortedByDescending { it.earned!!.at }

/** Достижения человека; null — нечего показывать (полка скрыта, пуста или не загрузилась). */
@Composable
fun rememberPersonAchievements(client: HappierClient, personId: String): List<AchievementView>? {
    // The state is keyed on personId, so switching to another person starts again from null and
    // the previous person's shelf is not shown while the new one loads.
    val got = remember(personId) { mutableStateOf<List<AchievementView>?>(null) }
    LaunchedEffect(personId) {
        // Three cases collapse to null: an exception from achievementsOf, a shelf with visible
        // false, or no result. A loaded but hidden shelf is treated the same as a failed load.
        got.value = runCatching { client.achievementsOf(personId) }.getOrNull()
            ?.takeIf { it.visible }
            ?.let(::othersViews)
    }
    // An empty list is also turned into null, so callers only ever handle "nothing to show" or a
    // non-empty list.
    return got.value?.takeIf { it.isNotEmpty() }
}

/** Строка на чужой странице; по тапу открывается лист с полкой. Без достижений строки нет. */
@Composable
fun PersonAchievementsRow(client: HappierClient, personId: String, name: String) {
    // When there is nothing to show, the function returns before emitting anything, so the row
    // takes no space.
    val list = rememberPersonAchievements(client, personId) ?: return
    var sheet by remember { mutableStateOf(false) }
    // The time is captured once for as long as the row stays composed. Day labels are therefore
    // relative to when the row first appeared.
    val now = remember { System.currentTimeMillis() }
    Row(
        Modifier
            .fillMaxWidth()
            .tapClickable { sheet = true }
            .padding(start = 20.dp, top = 10.dp, end = 12.dp, bottom = 10.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            AppText("Достижения", style = MaterialTheme.typography.bodyLarge)
            // first() cannot fail because the list is non-empty here. The list is sorted newest
            // first, so first() is the most recent achievement.
            AppText(
                "${list.size} · последнее — ${AchievementViews.day(list.first().earned!!.at, now)}",
                style = quietStyle(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Up to five of the newest badges are shown, in the same newest-first order.
        BadgeRow(list = list.take(5).map { it.a }, size = 34.dp, overlap = 0.12f)
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight, null,
            Modifier.padding(start = 4.dp).size(20.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
    }

    // The sheet stays composed while the flag is true. Its dismiss callback clears the flag again.
    if (sheet) {
        PersonAchievementsSheet(list, name) { sheet = false }
    }
}

/** Лист с полкой другого человека по группам; тап по бейджу открывает его карточку. */
@Composable
fun PersonAchievementsSheet(list: List<AchievementView>, name: String, onDismiss: () -> Unit) {
    // Holds the badge whose card is open, or null when no card is open.
    var open by remember { mutableStateOf<AchievementView?>(null) }
    val now = remember { System.currentTimeMillis() }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Первое слово имени в родительном падеже.
            val who = Delegations.genitive(name.trim().substringBefore(' '))
            AppText(
                "Достижения $who",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            CardSurface(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The fan shows the three newest badges, because the list arrives sorted
                    // newest first.
                    BadgeFan(list.take(3).map { it.a }, size = 40.dp)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        AppText(
                            list.size.toString(),
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        AppText(
                            "${AchievementViews.word(list.size)} у $who",
                            style = quietStyle(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            for ((group, items) in AchievementViews.grouped(list)) {
                Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
                    GroupHeading(group.title)
                    CardSurface(Modifier.fillMaxWidth()) {
                        // others = true is passed for this shelf, and tapping a badge stores it in
                        // open.
                        BadgeGrid(items, now, others = true, onOpen = { open = it })
                    }
                }
            }
        }
    }
    // The card is composed outside AdaptiveSheet, after it, and only while open is set. Dismissing
    // the card clears open but leaves the shelf sheet in place.
    open?.let { AchievementCardSheet(null, it, true) { open = null } }
}

// ── toast ─────────────────────────────────────────────────────────────────────────────────
/**
 * Всплывающая плашка о новых достижениях над нижней панелью; сама скрывается через [TOAST_MS].
 */
@Composable
fun BoxScope.AchievementToastHost(
    client: HappierClient,
    talking: () -> Boolean,
) {
    // The batch shown right now; null means the toast is hidden or hiding.
    var current by remember { mutableStateOf<List<Earned>?>(null) }
    // Keeps the last non-null batch so the exit animation still has content to draw after current
    // becomes null.
    var shown by remember { mutableStateOf<List<Earned>>(emptyList()) }

    // talking() is checked at each emission. A batch that arrives while it returns true is
    // dropped, not queued for later.
    LaunchedEffect(client) {
        client.achievements.fresh.collect { earned ->
            if (!talking()) current = earned
        }
    }
    // Пока приложение на экране, раз в 15 минут отмечаем посещение.
    LaunchedEffect(client) {
        // The loop runs until the effect is cancelled, which happens when the host leaves
        // composition or the client changes. runCatching swallows failures of visited(), so one
        // failure does not end the loop. The delay is 900,000 ms.
        while (true) {
            if (ForegroundChat.isAppVisible()) runCatching { client.achievements.visited() }
            delay(15 * 60_000L)
        }
    }
    // The effect is keyed on current, so a new batch restarts the timer. A batch replaced after 3
    // s still stays up for the full TOAST_MS. When current is set to null, the effect relaunches
    // and does nothing.
    LaunchedEffect(current) {
        if (current != null) {
            delay(TOAST_MS)
            current = null
        }
    }
    // Runs during composition and only copies non-null values into shown, so shown never goes back
    // to empty.
    current?.let { shown = it }   // снапшот остаётся до конца анимации скрытия

    AnimatedVisibility(
        visible = current != null,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(start = 12.dp, end = 12.dp, bottom = LocalBarInsets.current.bottom + 12.dp),
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        val got = shown                 // пока уезжает, не пустеем
        // one is non-null only when the batch holds exactly one id and the catalog knows it.
        // Otherwise the title uses the count: 3 gives "3 новых достижения", and a single unknown
        // id gives "1 новое достижение".
        val one = got.singleOrNull()?.let { AchievementCatalog.of(it.id) }
        val title = one?.title ?: "${got.size} " + ruPlural(
            got.size, "новое достижение", "новых достижения", "новых достижений"
        )
        GlassPanel(
            Modifier.widthIn(max = 400.dp).fillMaxWidth()
                .shadow(10.dp, RoundedCornerShape(20.dp),
                    ambientColor = Color.Black.copy(alpha = 0.18f),
                    spotColor = Color.Black.copy(alpha = 0.18f))
                .clip(RoundedCornerShape(20.dp))
                .pointerInput(got) {
                    // Only a downward drag (a positive delta) hides the toast. The detector is
                    // keyed on got, so it restarts for each new batch.
                    detectVerticalDragGestures { _, drag -> if (drag > 0f) current = null }
                }
                // Тап открывает карточку достижения, а при нескольких — полку.
                .tapClickable {
                    current = null
                    // got.single() is only reached when one is non-null, which implies exactly one
                    // item. Card(null) is sent for a batch of several and for a single unknown id.
                    AchievementNav.asks.tryEmit(
                        AchievementNav.Ask.Card(one?.let { got.single().id }),
                    )
                }
                .semantics {
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = "Новое достижение: $title"
                },
            MaterialTheme.colorScheme.surfaceContainerHigh,
            minOpacity = 0.9f,
            solidWithoutGlass = true,
        ) {
            Row(
                Modifier.heightIn(min = 64.dp).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Одно достижение — бейдж, несколько — веер.
                if (one != null) {
                    // BadgeLook.Got is passed at 44 dp for a single known achievement.
                    AchievementBadge(one, BadgeLook.Got, 44.dp)
                } else {
                    // Ids the catalog does not know are left out of the fan, so it can show fewer
                    // badges than the count in the title.
                    BadgeFan(got.mapNotNull { AchievementCatalog.of(it.id) }, size = 36.dp)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    if (one != null) {
                        AppText(
                            "Новое достижение",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    AppText(
                        title,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.outline,
                )
            }
        }
    }
}

// ── строка о новых достижениях ────────────────────────────────────────────────────────────
/**
 * Строка о новых достижениях; тап передаёт в [onOpen] id первого из них.
 */
@Composable
fun NewAchievementLine(
    list: List<Achievement>,
    modifier: Modifier = Modifier,
    onOpen: (String?) -> Unit,
) {
    // one is null only when the list size is not 1, because these items are already Achievement
    // values and need no catalog lookup.
    val one = list.singleOrNull()
    val title = one?.title ?: "${list.size} " + ruPlural(
        list.size, "новое достижение", "новых достижения", "новых достижений"
    )
    // When no tokens are provided, dark is false, so the light ink is used.
    val dark = LocalAppTokens.current?.dark == true
    val outline = MaterialTheme.colorScheme.onSurfaceVariant
    // The list must be non-empty, because a tap calls list.first(). With several achievements,
    // only the first id reaches onOpen.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(BadgeArt.WARM.copy(alpha = 0.16f))
            .tapClickable { onOpen(list.first().id) }
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) { contentDescription = "Новое достижение: $title" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (one != null) {
            AchievementBadge(one, BadgeLook.Got, 34.dp)
        } else {
            BadgeFan(list, size = 30.dp)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            if (one != null) {
                // The label color comes from BadgeArt.rareInk and depends on the theme's dark
                // flag.
                val rare = BadgeArt.rareInk(dark)
                AppText(
                    "Новое достижение",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = rare,
                )
            }
            AppText(
                title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The arrow is tinted with onSurfaceVariant, which was read above as outline.
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = outline,
        )
    }
}
