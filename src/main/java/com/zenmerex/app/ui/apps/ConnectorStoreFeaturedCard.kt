/*
 * Renders a featured connector-store entry as a tappable card and turns a connector's kind flags
 * into tag labels. FeaturedCard stacks the item's picture, title, publisher line and a row of
 * tags, and passes the item's name to onOpen when tapped. Kinds has internal visibility, so other
 * screens in the module can call it. It emits one label per true flag, in the fixed order local,
 * remote, open source.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.raisedColor
import com.zenmerex.app.ui.common.QuietTag

@Composable
private fun FeaturedCard(
    item: MachineConnectors.StoreItem,
    accent: Color,
    onOpen: (String) -> Unit,
) {
    // The gradient fades from the accent at 20% opacity to transparent. Padding comes after
    // clickable, so the padded margin also responds to taps.
    Column(
        modifier = Modifier
            .background(
                Brush.verticalGradient(listOf(accent.copy(alpha = 0.20f), Color.Transparent)),
            )
            .clickable(role = Role.Button, onClick = { onOpen(item.name) })
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ServerPicture(item.icon, item.title, 56.dp)
        // One line with an ellipsis keeps a long title from pushing the tags down.
        AppText(
            item.title,
            Modifier.padding(top = 14.dp),
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        PublisherLine(item.publisher)
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // openSource is fixed to false and large keeps its default, so this card shows at most
            // the local and remote tags, each as a QuietTag.
            Kinds(item.local, item.remote, false)
        }
    }
}

@Composable
internal fun Kinds(local: Boolean, remote: Boolean, openSource: Boolean, large: Boolean = false) {
    // listOfNotNull drops labels whose flag is false. For example, local=true, remote=false,
    // openSource=true gives two tags. With every flag false, nothing is drawn.
    listOfNotNull(
        if (local) "Локальный" else null,
        if (remote) "Удалённый" else null,
        if (openSource) "Открытый код" else null,
    ).forEach { t ->
        if (large) {
            // RoundedCornerShape(50) means 50 percent corners, giving a pill. Clip runs before
            // background so the fill takes that shape.
            AppText(
                t,
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(raisedColor())
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        } else {
            QuietTag(t)
        }
    }
}
