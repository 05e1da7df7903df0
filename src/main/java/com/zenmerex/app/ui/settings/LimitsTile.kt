package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.SettingsMenuRow
import com.zenmerex.app.ui.common.quietStyle

/** The subscriptions-and-limits tile: a menu row (in the menu) or a titled header row,
 *  followed by an add action, empty rings, a no-rings note or the limit rings. */
@Composable
fun LimitsTile(client: HappierClient, menu: Boolean = false, on: Boolean = false, onClick: () -> Unit) {
    val accounts by client.accounts.state.collectAsState()
    val sessions by client.sessions.collectAsState()
    val cards = rememberSubscriptionCards(client)
    // These plain snapshots are the remember keys, so the rings are recomputed whenever cards,
    // sessions or accounts change.
    val sessionMap = sessions
    val state = accounts
    // Limit rings computed from the subscription cards against the sessions and accounts.
    val rings = remember(cards, sessionMap, state) { limitRings(cards, sessionMap.values, state) }
    // Genuinely no subscriptions, not "still loading".
    val isEmpty = state.loaded && cards.isEmpty()
    // In the menu the tile gets an extra 12dp horizontal inset; in the list it spans the width.
    val tileMod = if (menu) Modifier.fillMaxWidth().padding(top = 10.dp).padding(horizontal = 12.dp) else Modifier.fillMaxWidth().padding(top = 10.dp)
    // Only the rings and the no-rings note get this 10dp inset. In the menu the column has no side
    // padding, so the menu row spans the full width.
    val inlinePad = if (menu) Modifier.padding(horizontal = 10.dp) else Modifier
    // The menu variant drops the side padding because tileMod already adds a 12dp inset there. The
    // list variant pads 16dp inside a full-width card.
    val pad = if (menu) 0.dp else 16.dp
    val padTop = if (menu) 6.dp else 14.dp
    // The whole card is clickable. In the menu the row gets the same onClick, so tapping either
    // opens the same target.
    CardSurface(modifier = tileMod, onClick = onClick) {
        Column(modifier = Modifier.padding(start = pad, top = padTop, end = pad, bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The subtitle is set only for a confirmed empty list. While loading it is null, so no
            // "Нет" flashes.
            if (menu) SettingsMenuRow("Подписки и лимиты", Icons.Outlined.Speed, on, hue = Hue.Amber, value = if (isEmpty) "Нет" else null, onClick = onClick)
            else Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Icons.Outlined.Speed, Hue.Amber)
                Spacer(Modifier.width(14.dp))
                // The weight pushes the "нет" label and the arrow to the row's end.
                AppText("Подписки и лимиты", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                if (isEmpty) AppText("нет", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.outline)
            }
            // No subscriptions: offer to add one, flagging the add request before opening.
            if (isEmpty) ActionRow("Добавить подписку или ключ", Icons.Outlined.Add, onClick = { SubscriptionsAdd.asked.value = true; onClick() })
            // Empty rings while the cards load, so the tile keeps its shape.
            else if (cards.isEmpty()) LimitRingsRow(emptyList(), inlinePad, alwaysIdleFrame = true)
            else if (rings.isEmpty()) AppText(noRingsText(cards), color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle(), modifier = inlinePad.padding(top = 10.dp))
            else LimitRingsRow(rings, inlinePad)
        }
    }
}
