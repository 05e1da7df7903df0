package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppIcon
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.EmptyState
import java.time.Instant
import java.time.ZoneId

// Lists all past matches grouped by day, filtered by the chosen game and by player name.
@Composable
fun AllGamesPage(
    client: HappierClient,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val games by client.games.items.collectAsState()
    val tables by client.allTables.collectAsState()
    // Recomputed only when the games or tables state changes, not on filter or search toggles.
    val going = remember(games, tables) { pastOf(games.values.map { it.item }, tables.values) }
    var selected by remember { mutableStateOf<PlayGame?>(null) }
    var search by remember { mutableStateOf(false) }
    var q by remember { mutableStateOf("") }
    // Recomputed on every recomposition. A null game selection or a blank query disables that
    // filter. The query is trimmed and matched case-insensitively against any player name.
    val list = going.filter { g ->
        (selected == null || gameOf(g) == selected) &&
            (q.isBlank() || namesOf(g).any { it.contains(q.trim(), true) })
    }
    // Read once per composition, so a match only moves between buckets after the screen
    // recomposes.
    val now = System.currentTimeMillis()
    val zone = ZoneId.systemDefault()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val groups = list.groupBy { g ->
        val day = Instant.ofEpochMilli(g.at).atZone(zone).toLocalDate()
        when {
            day == today -> "Сегодня"
            day == today.minusDays(1) -> "Вчера"
            else -> if (g.at >= now - 7 * 86_400_000L) "На этой неделе" else "Раньше"
        }
    }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
    ) {
        GamesPageBar("Все партии", onBack) {
            CircleButton(Icons.Outlined.Search, "Найти", {
                search = !search
                // Closing search also clears the query, so a hidden filter cannot keep hiding
                // matches.
                if (!search) q = ""
            })
        }
        if (search) {
            AppTextField(
                value = q,
                onValueChange = { q = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                placeholder = { AppText("Имя игрока") },
                singleLine = true,
            )
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AppChip(selected == null, { selected = null }, { AppText("Все") })
            PlayGame.entries.forEach { g ->
                AppChip(selected == g, { selected = g }, { AppText(g.title) })
            }
        }
        // weight(1f) gives the list the remaining height, so only it scrolls while the bar and
        // chips stay fixed.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(bottom = 24.dp),
        ) {
            // Also shown when the game or name filters exclude every match, not only when none
            // exist.
            if (list.isEmpty()) {
                EmptyState(Icons.Outlined.History, "Партий пока нет", "Сыгранные партии появятся здесь.")
            }
            // groupBy keeps first-seen key order, so this fixed list sets the display order. Keys
            // with no matches are skipped by return@forEach, which acts like continue.
            listOf("Сегодня", "Вчера", "На этой неделе", "Раньше").forEach { key ->
                val items = groups[key] ?: return@forEach
                HomeHeading(key)
                CardSurface(
                    modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp).fillMaxWidth(),
                ) {
                    Column(Modifier.padding(vertical = 6.dp)) {
                        // Within a group, items keep the order of list, because groupBy preserves
                        // encounter order.
                        items.forEach { g -> PastGameRow(g) { onOpen(g.id) } }
                    }
                }
            }
        }
    }
}
