/*
 * Builds a profile block about games shared with another person, from the client's table and
 * current-user flows. Shared tables are filtered once, then feed two things: a per-kind win:loss
 * summary and the look the person wore at the latest shared table. That look is resolved into
 * readable names asynchronously into resolvedLook. The person's earned achievements drive a badge
 * strip, a count row and a sheet toggled by the saveable wearSheet flag.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Scoreboard
import androidx.compose.material.icons.outlined.Style
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.achievements.AchievementCatalog
import com.zenmerex.app.core.grants.shown
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.achievements.AchievementBadge
import com.zenmerex.app.ui.achievements.BadgeLook
import com.zenmerex.app.ui.achievements.PersonAchievementsSheet
import com.zenmerex.app.ui.achievements.rememberPersonAchievements
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.KitLook
import com.zenmerex.app.ui.common.LocalKitLook
import com.zenmerex.app.ui.common.NavRow

/**
 * Общие игры с этим человеком: счёт с вами, оформление, в котором он играл,
 * и его достижения.
 */
@Composable
internal fun PersonGamesBlock(client: HappierClient, personId: String, name: String) {
    val tables by client.allTables.collectAsState()
    val myId = client.me.collectAsState().value?.id
    // A table counts as shared when it is not a ghost, the person holds a human seat that is not
    // pending, and the current user also holds a human seat; the result is recomputed whenever
    // tables, myId or personId change.
    val games = remember(tables, myId, personId) {
        tables.values.filter { t -> !t.ghost &&
            t.seats.any { it.person == personId && it.human && !it.pending } &&
            t.seats.any { it.person == myId && it.human } }
    }
    val summary = remember(games) {
        // Only finished, non-cancelled tables are scored, grouped by kind, and kinds with 0:0 are
        // dropped. For example, three chess tables (two won by me, one by them) give "<chess
        // title> 2:1", and parts for different kinds are joined with " · ". The result is an empty
        // string when nothing scores.
        games.filter { it.over && !it.cancelled }.groupBy { it.kind }.mapNotNull { (kind, list) ->
            val winners = list.count { t -> val w = t.result?.winners.orEmpty(); val mine = t.seats.indexOfFirst { it.person == myId && it.human }; val theirs = t.seats.indexOfFirst { it.person == personId && it.human }; w.contains(mine) && !w.contains(theirs) }
            val loss = list.count { t -> val w = t.result?.winners.orEmpty(); val mine = t.seats.indexOfFirst { it.person == myId && it.human }; val theirs = t.seats.indexOfFirst { it.person == personId && it.human }; w.contains(theirs) && !w.contains(mine) }
            (if (winners + loss == 0) null else "${kind.title} $winners:$loss")
        }.joinToString(" · ")
    }
    // Оформление, в котором человек сидел за последней общей игрой; названия
    // уточняем через его выдачи (grants).
    val lastLook = remember(games) {
        // Yields null when there are no shared games or the person's seat at the most recently
        // updated one has no look.
        games.maxByOrNull { it.updatedAt }?.seats?.firstOrNull { it.person == personId && it.human }?.look
    }
    // Keying remember on lastLook starts a fresh null state for each new look, so stale names are
    // not shown while the effect below resolves the new one.
    val resolvedLook = remember(lastLook) { mutableStateOf<String?>(null) }
    LaunchedEffect(lastLook) {
        resolvedLook.value = lastLook?.let {
            // Any failure from shown yields null, which hides the "Носит" row. The deck is always
            // listed, while draughts and chess are added only when the raw look sets them.
            runCatching { client.grants.shown(it, personId) }.getOrNull()?.let { shownLook ->
                buildList {
                    add("колода «${shownLook.deck.short}»")
                    if (it.draughts != null) add("шашки «${shownLook.draughts.short}»")
                    if (it.chess != null) add("фигуры «${shownLook.chess.short}»")
                }.joinToString(" · ")
            }
        }
    }
    // Достижения этого человека: лента значков и переход к полному списку.
    val earned = rememberPersonAchievements(client, personId)
    // Saveable so an open sheet survives recreation; keyed on personId so it resets for a
    // different person.
    val wearSheet = rememberSaveable(personId) { mutableStateOf(false) }
    // Блок рисуется в игровом оформлении кита.
    CompositionLocalProvider(LocalKitLook provides KitLook.Games) {
        Group("Игры", action = if (earned != null) "Все" else null, onAction = { wearSheet.value = true }) {
            if (earned != null) {
                // Лента значков: кладём слева направо только те, что целиком
                // влезают по ширине.
                Layout(
                    content = {
                        earned.take(5).forEach { m -> AchievementBadge(m.a, BadgeLook.Got, size = 58.dp) }
                    },
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp)
                ) { ms, constraints ->
                    val gap = 10.dp.roundToPx()
                    // Empty Constraints() leave each badge unbounded, so it is measured at its
                    // natural size.
                    val placeables = ms.map { it.measure(Constraints()) }
                    var used = 0
                    // For example, with maxWidth 300px, badges 150px wide and a 25px gap, the
                    // first fits (used becomes 175) and the second fails (150+175 > 300), so
                    // takeWhile stops there.
                    val fits = placeables.takeWhile { p ->
                        (p.width + used <= constraints.maxWidth).also { if (it) used += p.width + gap }
                    }
                    // The row height is that of the tallest measured badge, including any badge
                    // that was not placed.
                    layout(constraints.maxWidth, placeables.maxOfOrNull { it.height } ?: 0) {
                        var x = 0
                        fits.forEach { p -> p.place(x, 0); x += p.width + gap }
                    }
                }
                // Открывает полный список достижений человека.
                NavRow("Достижения", icon = Icons.Outlined.EmojiEvents, hue = Hue.Amber,
                    value = "${earned.size} из ${AchievementCatalog.all.size}",
                    onClick = { wearSheet.value = true })
            }
            resolvedLook.value?.let { worn ->
                ItemRow("Носит", worn, Icons.Outlined.Style, tint = Hue.Pink)
            }
            if (summary.isNotEmpty()) ItemRow("Счёт с вами", summary, Icons.Outlined.Scoreboard, tint = Hue.Green)
            // This fallback row appears only when achievements, look and score are all absent.
            if (earned == null && resolvedLook.value == null && summary.isEmpty())
                ItemRow("Ещё не играли вместе", "«Сыграть» — в шапке профиля")
        }
    }
    // Полный список достижений человека.
    if (wearSheet.value && earned != null) {
        // Dismissing the sheet clears the flag, which removes the sheet from composition.
        PersonAchievementsSheet(earned, name, { wearSheet.value = false })
    }
    Spacer(Modifier.height(12.dp))
}
