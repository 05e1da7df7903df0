/*
 * Builds the empty achievements page as a private composable. A full-width, padded column centers
 * a 56 dp NotYet badge, a title, a hint and a secondary button. The button does not navigate
 * itself: it hands a request to AchievementNav.asks, and whatever reads that request performs the
 * move.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.quietStyle

/**
 * Пустое состояние страницы достижений: бейдж первого достижения, подсказка и кнопка перехода в «Игры».
 */
private val achievementsEmptyPage: @Composable () -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Достижение "first-game" обязано быть в каталоге
        com.zenmerex.app.ui.achievements.AchievementBadge(
            a = com.zenmerex.app.core.achievements.AchievementCatalog.of("first-game")!!,
            look = com.zenmerex.app.ui.achievements.BadgeLook.NotYet,
            size = 56.dp,
        )
        // The column uses Top arrangement with no spacing of its own, so these spacers set every
        // gap between items.
        Spacer(Modifier.height(12.dp))
        AppText("Пока ни одного", style = MaterialTheme.typography.titleMedium, weight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // CenterHorizontally only positions the text element, and TextAlign.Center also centers
        // the hint's lines when it wraps.
        AppText(
            "Первое проще всего получить в «Играх» — сыграть партию с ассистентом",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = quietStyle(),
            textAlign = TextAlign.Center,
        )
        // This gap before the button is slightly larger than the 12 dp gap after the badge.
        Spacer(Modifier.height(14.dp))
        // tryEmit is called without suspending from the click handler, and its return value is
        // ignored.
        PillButton("Открыть «Игры»", onClick = { com.zenmerex.app.ui.achievements.AchievementNav.asks.tryEmit(com.zenmerex.app.ui.achievements.AchievementNav.Ask.To(com.zenmerex.app.core.achievements.AchievementPlace.Games)) }, icon = Icons.Outlined.SportsEsports, kind = ButtonKind.Secondary)
    }
}
