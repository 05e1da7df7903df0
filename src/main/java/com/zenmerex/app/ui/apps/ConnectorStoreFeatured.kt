/*
 * Draws two pieces of connector-store UI. PublisherLine lays out, in one row, a publisher's name,
 * a blue verified icon and optional trailing words, and can centre them across the full width.
 * Featured draws a fixed-width card with the item's picture, name and publisher name, and passes
 * the item's name to onCard when tapped. Featured shows the publisher name as its own text line
 * rather than through PublisherLine.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Hue

// Composables that draw a publisher line with a verified mark and the featured store card.

             @Composable
             internal fun PublisherLine(pub: MachineConnectors.Publisher, words: String? = null, center: Boolean = false) {
                 // When centred, the row fills the width so Arrangement.Center has room to centre
                 // its children; otherwise it wraps its content and starts at the left.
                 Row(
                     modifier = if (center) Modifier.fillMaxWidth() else Modifier,
                     horizontalArrangement = if (center) Arrangement.Center else Arrangement.Start,
                     verticalAlignment = Alignment.CenterVertically
                 ) {
                     // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so
                     // the icon and words stay visible, without stretching a short name, which
                     // keeps the icon right beside it.
                     AppText(
                         pub.name,
                         style = MaterialTheme.typography.bodyMedium,
                         color = MaterialTheme.colorScheme.onSurfaceVariant,
                         maxLines = 1,
                         overflow = TextOverflow.Ellipsis,
                         modifier = Modifier.weight(1f, fill = false)
                     )
                     // The string is the content description read by accessibility services for
                     // the icon.
                     Icon(
                         Icons.Filled.Verified,
                         "Издатель подтверждён",
                         tint = Hue.Blue.color(),
                         modifier = Modifier.padding(start = 4.dp).size(16.dp)
                     )
                     // The leading space keeps the words off the icon; an empty string still
                     // renders that space, and overflow uses the default clipping rather than an
                     // ellipsis.
                     if (words != null) {
                         AppText(
                             " $words",
                             style = MaterialTheme.typography.bodyMedium,
                             color = MaterialTheme.colorScheme.onSurfaceVariant,
                             maxLines = 1
                         )
                     }
                 }
             }

/**
 * onCard receives item.name, not item.title, so callers look the item up by name.
 */
@Composable
internal fun Featured(item: MachineConnectors.StoreItem, onCard: (String) -> Unit) {
    // Tint is picked from the hue palette by the connector name, so it stays stable per item
    val tint = Hue.entries[(item.name.hashCode() and 0x7fffffff) % Hue.entries.size].color()
    // With the width fixed at 164 dp, long names and publishers are cut with an ellipsis instead
    // of widening the card.
    CardSurface(modifier = Modifier.width(164.dp)) {
        // clickable comes before padding, so the 10 dp padding is part of the tap area too.
        androidx.compose.foundation.layout.Column(modifier = Modifier.clickable { onCard(item.name) }.padding(10.dp)) {
            ServerPicture(item.icon, item.title, 42.dp)
            Spacer(Modifier.height(8.dp))
            AppText(item.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            AppText(
                item.publisher.name,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
