/*
 * Builds pieces of a game screen: a Russian plural-word helper, a number-and-word stat tile, an
 * achievements block for one game, and the heading for its rules. The achievements block matches
 * the game's achievement ids against the client's achievement views. It shows a heading with the
 * earned count and a badge grid. A tapped badge stores its id in local state, which opens a detail
 * sheet until its dismiss callback clears the id.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.achievements.AchievementView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.achievements.AchievementCardSheet
import com.zenmerex.app.ui.achievements.BadgeGrid
import com.zenmerex.app.ui.achievements.rememberAchievementViews
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.GroupHeading
import java.util.Locale

/**
 * Passes the three word forms to ruPlural in the order one, few, many.
 */
internal fun word(n: Int, one: String, few: String, many: String): String = n.ruPlural(one, few, many)

// ── Статистика ────────────────────────────────────────────────────────────────

@Composable
internal fun StatTile(n: Int, word: String, modifier: Modifier) {
    CardSurface(modifier = modifier, shape = RoundedCornerShape(22.dp)) {
        // With mergeDescendants, accessibility services read the number and its word as one node.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp).semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(n.toString(), style = MaterialTheme.typography.headlineSmall.copy(fontSize = 26.sp), weight = FontWeight.ExtraBold)
            AppText(word, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ── Достижения по игре (сетка бейджей) ───────────────────────────────────────

@Composable
internal fun GameAchievements(client: HappierClient, game: PlayGame) {
    val ach = rememberAchievementViews(client)
    // Achievements of this game, in the game's order, that are known to the client.
    val mine: List<AchievementView> = game.achievements.mapNotNull { id -> ach.firstOrNull { it.a.id == id } }
    // With no matching achievements, neither the heading nor the grid is drawn.
    if (mine.isEmpty()) return
    // Holds the id of the opened badge; null means no sheet is shown.
    var detail by remember { mutableStateOf<String?>(null) }
    // The hint counts earned badges out of shown ones, for example 2 earned of 5 gives "2 из 5".
    GroupHeading(
        "Достижения",
        modifier = Modifier.padding(start = 32.dp, top = 18.dp, end = 32.dp, bottom = 8.dp),
        hint = "${mine.count { it.got }} из ${mine.size}",
    )
    CardSurface(Modifier.padding(horizontal = 16.dp).fillMaxWidth()) {
        BadgeGrid(
            list = mine,
            badge = 60.dp,
            onOpen = { detail = it.a.id },
            now = System.currentTimeMillis(),
        )
    }
    detail?.let { id ->
        val v = mine.firstOrNull { it.a.id == id }
        if (v != null) AchievementCardSheet(client, v) { detail = null }
    }
}

// ── Правила ───────────────────────────────────────────────────────────────────

internal fun rulesTitle(game: PlayGame): String = when (game) {
    // The game title is lowercased with Locale.ROOT so it reads naturally after the colon.
    PlayGame.TwentyOne -> "Правила: ${game.title.lowercase(Locale.ROOT)}"
    PlayGame.Chess -> "Как ходят фигуры"
    PlayGame.Draughts -> "Правила шашек"
    PlayGame.Durak -> "Правила дурака"
}
