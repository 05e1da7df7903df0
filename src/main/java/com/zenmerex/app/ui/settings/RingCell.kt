/*
 * Draws one quota entry as a compact vertical cell: a progress ring filled by the entry's
 * percentage with the whole-number value inside, an agent badge overlapping the ring's lower-right
 * corner, and the name and time window underneath. Everything shown comes from the passed
 * LimitRing plus the Material theme. The old flag drives two things together: the whole cell drops
 * to half opacity, and a clock icon is placed before the window text.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.LimitRing
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.common.quotaColor
import com.zenmerex.app.ui.sessions.AgentTile

// One limit ring with its agent badge, name and time window; dimmed when the data is stale.
@Composable
internal fun RingCell(ring: LimitRing, modifier: Modifier) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Alpha sits on the outer Column, so the ring, badge, name and window are all dimmed together
    // when the data is stale.
    Column(
        modifier = modifier.alpha(if (ring.old) 0.5f else 1f),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // pct is handled as a percentage: a pct of 72.6 gives a fill fraction of 0.726, and
            // the same pct picks the ring colour through quotaColor.
            LimitRing(
                fraction = (ring.pct / 100.0).toFloat(),
                color = quotaColor(ring.pct),
            ) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // toInt truncates toward zero, so a pct of 72.6 is labelled 72 while the ring
                    // still fills to 72.6%.
                    AppText(
                        ring.pct.toInt().toString(),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 19.sp,
                            lineHeight = 22.sp,
                        ),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // With the Row aligned to the bottom, the 2dp bottom padding lifts the smaller
                    // percent sign a little above the bottom edge of the larger number.
                    AppText(
                        "%",
                        modifier = Modifier.padding(bottom = 2.dp),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                        color = muted,
                    )
                }
            }
            // Modifier order matters here. Clip comes before background, so the card-coloured
            // plate is rounded. Padding comes after background, so a 2dp coloured frame surrounds
            // the 20dp tile (24dp in total). The offset pushes the plate 4dp right and 2dp down,
            // past the ring's corner.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 4.dp, y = 2.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(cardColor())
                    .padding(2.dp),
            ) {
                AgentTile(kind = AgentKind.of(ring.card.agentId), size = 20.dp)
            }
        }
        // The name is held to one line and ellipsized. Its 2dp side padding matches the window row
        // below it.
        AppText(
            ring.name,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier.padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clock icon appears only for stale data. Its content description lets screen
            // readers announce the staleness, which the dimming alone would not convey.
            if (ring.old) {
                Icon(
                    imageVector = Icons.Outlined.Schedule,
                    contentDescription = "Давно не обновлялось",
                    modifier = Modifier
                        .padding(end = 3.dp)
                        .size(12.dp),
                    tint = muted,
                )
            }
            // The window text is also kept to one line, so a long window cannot push the cell
            // taller.
            AppText(
                ring.window,
                style = quietStyle(),
                color = muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
