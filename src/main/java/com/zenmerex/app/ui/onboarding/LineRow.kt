/*
 * Lays out one horizontal row: a fixed box centres the state content, a weighted column fills the
 * remaining width with the title, the subtitle and any below content, and action sits at the end
 * after an 8dp gap. The dim setting fades only the title and subtitle, not below or action.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText

// A settings-style row with a leading slot, a title and optional subtitle text,
// and trailing slots.
@Composable
internal fun LineRow(
    state: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    subtitleColor: Color? = null,
    dim: Boolean = false,
    below: (@Composable () -> Unit)? = null,
    subtitleLines: Int = 2,
    action: @Composable () -> Unit = {},
) {
    // The row is at least 56dp tall even with a single title line, and grows when its content is
    // taller.
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 40dp box keeps titles aligned across rows whatever size the state content
        // draws at.
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            state()
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column all the width left after the box, spacers and action, so
        // long text wraps or is cut off instead of pushing action off the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Column(
                modifier = Modifier.alpha(if (dim) 0.6f else 1f),
            ) {
                AppText(title, style = MaterialTheme.typography.bodyLarge)
                if (subtitle != null) {
                    AppText(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = subtitleColor ?: MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = subtitleLines,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // below sits outside the faded column, so it always draws at full opacity.
            below?.invoke()
        }
        Spacer(Modifier.width(8.dp))
        // With the default empty action, only the 8dp spacer remains at the end.
        action()
    }
}
