/*
 * Builds the decoration row for a profile text field, with an onSurfaceVariant-coloured prefix
 * beside a box that stacks the placeholder and the field.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText

// Decoration of a profile line: an optional prefix, then the field itself,
// with a placeholder drawn underneath while the value is empty.
@Composable
private fun ProfileLineDecoration(
    prefix: String?,
    style: TextStyle,
    value: String,
    placeholder: String,
    inner: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (prefix != null) {
            AppText(
                text = prefix,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = style,
            )
        }
        // Weight 1f gives this box all the width the prefix leaves, so the field fills the rest of
        // the row.
        Box(Modifier.weight(1f)) {
            // Only an exactly empty value shows the placeholder, so a single space hides it. The
            // placeholder uses a fixed 17sp bodyLarge style, not the passed style.
            if (value.isEmpty()) {
                AppText(
                    text = placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
                )
            }
            // Composed after the placeholder, so the field draws above it.
            inner()
        }
    }
}
