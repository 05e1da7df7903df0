/*
 * Shows a card for the signed-in user: a header row built from the client's `me` state, followed
 * by any rows the caller supplies. The header is the only part wired to onOpen. The `compact` flag
 * shrinks the header's padding, avatar and name size, and drops the badge and arrow.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.common.withTap

// Profile card: avatar and name of the signed-in person; tapping the header row calls onOpen.
// In compact mode the badge and the trailing arrow are hidden. Extra rows go below the header.
@Composable
fun ProfileCard(
    client: HappierClient,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    rows: @Composable ColumnScope.() -> Unit = {},
) {
    // Reading `me` through collectAsState recomposes the card whenever the client publishes a new
    // profile, and `me` may be null.
    val me by client.me.collectAsState()
    // Falls back to "Вы" until the profile is known.
    val name = me?.name ?: "Вы"
    // The caller's modifier comes first, so fillMaxWidth is always added on top of whatever width
    // it sets.
    CardSurface(modifier.fillMaxWidth()) {
        Column(Modifier.padding(vertical = 6.dp)) {
            // Only this row is clickable, so taps on the caller's rows below never reach onOpen.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = withTap(onOpen))
                    .padding(
                        horizontal = if (compact) 12.dp else 16.dp,
                        vertical = if (compact) 8.dp else 10.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar is 44dp in compact mode and 56dp otherwise.
                MeAvatar(client, if (compact) 44.dp else 56.dp)
                Spacer(Modifier.width(14.dp))
                // Weight 1f gives the text column whatever width the avatar and spacer leave,
                // which keeps the arrow at the trailing edge.
                Column(Modifier.weight(1f)) {
                    // A long name is cut to one line with an ellipsis rather than pushing the
                    // arrow out.
                    AppText(
                        name,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = if (compact) 16.sp else 19.sp),
                    )
                    // This fixed subtitle can wrap to a second line before it is ellipsized.
                    AppText(
                        "Аккаунт и устройства",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = quietStyle(),
                    )
                    if (!compact) {
                        MyBadge(client, Modifier.padding(top = 4.dp))
                    }
                }
                if (!compact) {
                    // The null content description keeps the arrow silent, so only the row's own
                    // button semantics are read.
                    Icon(
                        Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                        null,
                        Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.outline,
                    )
                }
            }
            // Caller rows run in this column's scope, below the header but inside its 6dp vertical
            // padding.
            rows()
        }
    }
}
