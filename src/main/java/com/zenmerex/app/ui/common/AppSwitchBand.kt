/*
 * Draws a full-width row that flips its state on a tap anywhere, with the switch at the end only
 * mirroring [checked]; [label] and [caption] get their text style and colour from providers, so
 * callers can pass plain text.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** A band with a switch: [label] above a smaller [caption]; a tap anywhere on it flips [checked]. */
@Composable
fun AppSwitchBand(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: @Composable () -> Unit,
    caption: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // toggleable comes before padding, so the padded edges also take the tap.
    Row(
        modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts all the width left, which pushes the switch to the row's end.
        Column(Modifier.weight(1f)) {
            ProvideTextStyle(MaterialTheme.typography.bodyLarge) { label() }
            // Only the caption is dimmed to onSurfaceVariant; the label keeps the inherited
            // content colour.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                ProvideTextStyle(MaterialTheme.typography.bodySmall) { caption() }
            }
        }
        // The null callback leaves the switch display-only, so the row's toggleable is the single
        // handler and a tap is not handled twice.
        Switch(checked, null, Modifier.padding(start = 12.dp))
    }
}
