/*
 * Renders a presence line as a fixed-width floating card holding an optional bold title prefix,
 * body text and a row of chip buttons built from the line's actions. It also offers a composition
 * local carrying the current PresenceLook, and a wrapper that provides a look and passes its
 * content to PresenceScaled with that look's scale.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.floatingGlass

/** A floating glass info card rendering a presence line. */
@Composable
fun PresenceLineCard(line: PresenceLine, modifier: Modifier = Modifier, width: Dp = 240.dp) {
    // Modifier order matters: width comes before floatingGlass so the glass spans the full card,
    // and padding comes after so it insets the content inside the glass.
    Column(
        modifier = modifier
            .width(width)
            .floatingGlass(RoundedCornerShape(14.dp), elevation = 8.dp)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Title and body form one annotated string, so they wrap together in a single Text and
        // share the four-line limit.
        val text = buildAnnotatedString {
            // A null title adds nothing, leaving just the body text.
            line.title?.let { title ->
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                append("$title: ")
                // Popping here ends the bold span, so only "title: " is bold and the body keeps
                // the normal weight.
                pop()
            }
            append(line.text)
        }
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.5.sp,
            letterSpacing = 0.sp,
            lineHeight = 18.sp,
            maxLines = 4,
        )
        // With no actions the Row is skipped, so spacedBy adds no empty gap below the text.
        if (line.actions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only index 0 is Primary, so three actions render as Primary, Secondary,
                // Secondary.
                line.actions.forEachIndexed { i, (label, onClick) ->
                    PillButton(
                        label = label,
                        onClick = onClick,
                        kind = if (i == 0) ButtonKind.Primary else ButtonKind.Secondary,
                        size = ButtonSize.Chip,
                    )
                }
            }
        }
    }
}

/** The presence look in effect; defaults to a default [PresenceLook]. */
val LocalPresenceLook: ProvidableCompositionLocal<PresenceLook> = compositionLocalOf { PresenceLook() }

/** Provides [look] to [content] and renders it at the look's scale. */
@Composable
fun PresenceLooked(look: PresenceLook, content: @Composable () -> Unit) {
    // The look is provided around PresenceScaled, so content reading LocalPresenceLook gets this
    // look and not the default.
    CompositionLocalProvider(LocalPresenceLook provides look) {
        PresenceScaled(look.scale, content)
    }
}
