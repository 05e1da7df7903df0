/*
 * Holds display helpers for the connector store: Russian month names in the genitive case, digit
 * grouping, a mapping from category ids to Material icons, and a composable that shows a server's
 * picture. ServerPicture draws either a remote image on a white rounded tile or the generated
 * ServerTile.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.TravelExplore
import androidx.compose.material.icons.outlined.Work
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.ui.common.WebImage
import com.zenmerex.app.ui.settings.ServerTile

/**
 * Index 0 is January, so a 1-based month number needs minus one before lookup.
 */
internal val MONTHS = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

// Groups digits in threes, separated by non-breaking spaces.
fun grouped(n: Int): String =
    n.toString().reversed().chunked(3).joinToString("\u00A0").reversed()

/**
 * Any id not listed, including an empty string, gets the generic Category icon; "docs" uses the
 * auto-mirrored book, so it flips in right-to-left layouts.
 */
fun categoryIcon(id: String): ImageVector = when (id) {
    "search" -> Icons.Outlined.Search
    "finance" -> Icons.Outlined.Payments
    "ai" -> Icons.Outlined.AutoAwesome
    "dev" -> Icons.Outlined.Code
    "data" -> Icons.Outlined.Storage
    "docs" -> Icons.AutoMirrored.Outlined.MenuBook
    "work" -> Icons.Outlined.Work
    "files" -> Icons.Outlined.Folder
    "media" -> Icons.Outlined.Image
    "browser" -> Icons.Outlined.TravelExplore
    "security" -> Icons.Outlined.Shield
    else -> Icons.Outlined.Category
}

// Shows the server's icon on a white rounded tile, falling back to the generated tile.
@Composable
fun ServerPicture(icon: String?, name: String, size: Dp) {
    // With no icon there is nothing to load, so the generated tile is drawn at full size and the
    // return skips the white box.
    if (icon == null) {
        ServerTile(name, size)
        return
    }
    // Corner radius is 28% of the size, e.g. 40 dp gives 11.2 dp; the white shows through
    // transparent parts of the image.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.28f))
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // The image is 72% of the tile, e.g. 40 dp gives 28.8 dp, leaving a margin, and Fit keeps
        // its aspect ratio.
        WebImage(
            icon,
            null,
            Modifier.size(size * 0.72f),
            256,
            contentScale = ContentScale.Fit,
        ) {
            // This trailing lambda draws the tile at the full size rather than 72%, so it fills
            // the white box instead of the inset image area.
            ServerTile(name, size)
        }
    }
}
