/*
 * Two composables for the games screens: a header bar and a tappable tile for one game. The bar is
 * a single row made of a back button, a one-line title and an optional trailing slot that the
 * caller fills. The tile reads the expanded flag from LocalInsets and picks every size, radius and
 * spacing from a compact or a roomy pair. In the tile, a circular icon badge, the game title and a
 * chevron sit in one row, and the whole row acts as one click target.
 */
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
import com.zenmerex.app.ui.common.LocalInsets
import java.time.Instant
import java.time.ZoneId

@Composable
internal fun GamesPageBar(
    title: String,
    onBack: () -> Unit,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The title's weight(1f) takes all width left over by the back button and the trailing slot,
    // so the trailing content is pushed against the right edge.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The string is the button's accessibility label; tonal = true gives the button its filled
        // style.
        CircleButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", onBack, tonal = true)
        AppText(
            title,
            modifier = Modifier.weight(1f).padding(start = 6.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // Trailing runs in RowScope, so callers can use weight or align inside it. When it is
        // null, nothing follows the title.
        if (trailing != null) trailing()
    }
}

@Composable
internal fun GameTile(
    game: PlayGame,
    count: Int?,
    onClick: () -> Unit,
) {
    val ip = LocalInsets.current
    // When insets are not expanded, compact sizes apply: for example, height 60dp instead of 78dp
    // and title size 19 instead of 22.
    val compact = !ip.expanded
    val h = if (compact) 60.dp else 78.dp
    val radius = if (compact) 12.dp else 14.dp
    val iconSize = if (compact) 22.dp else 26.dp
    val titleSize = if (compact) 19f else 22f
    // Clip comes before background so the surface fill follows the rounded corners, and the border
    // reuses the same shape. Clickable comes before padding, so the padded area also responds to
    // taps.
    Row(
        Modifier
            .fillMaxWidth()
            .height(h)
            .clip(RoundedCornerShape(radius))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(radius))
            .clickable { onClick() }
            .padding(horizontal = if (compact) 12.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 12.dp),
    ) {
        // The badge fills with the game's ink colour at low alpha, using 0.22 in dark theme and
        // 0.12 in light. The icon itself uses the full ink colour.
        Box(
            Modifier.size(if (compact) 38.dp else 44.dp)
                .clip(CircleShape)
                .background(game.ink.copy(alpha = if (isSystemInDarkTheme()) 0.22f else 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null because the title text beside the icon already names
            // the game.
            AppIcon(game.icon, contentDescription = null, tint = game.ink, size = iconSize)
        }
        AppText(
            game.title,
            modifier = Modifier.weight(1f),
            fontSize = titleSize,
            fontWeight = FontWeight.ExtraBold,
        )
        // The chevron stays 14dp in both compact and expanded layouts.
        AppIcon(
            Icons.Filled.ChevronRight,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            size = 14.dp,
        )
    }
}
