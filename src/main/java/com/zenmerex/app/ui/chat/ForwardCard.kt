/*
 * Renders a forwarded message as a quote: a tinted, rounded row with a 3dp accent bar on the left
 * and a column holding the source header and each forwarded item's text. The row measures at its
 * minimum intrinsic height, so the bar's fillMaxHeight matches the column's height. The row is
 * clickable only when a handler is passed. Its accessibility description names only the source,
 * not the messages.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.ui.common.AppText

/**
 * A forwarded message inside a bubble, drawn like a reply quote: where it came from, then each
 * forwarded message with its author. Tapping opens the source chat when [onClick] is given.
 */
@Composable
fun ForwardCard(
    ref: ForwardRef,
    ink: Color,
    accent: Color,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // A blank source title falls back to a generic word, so both the visible header and the
    // description always show some name.
    val from = ref.fromTitle.ifBlank { "чата" }
    // Clip comes before background and clickable, so the tint and the touch ripple follow the
    // rounded corners.
    Row(
        modifier
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(accent.copy(alpha = 0.14f))
            .then(if (onClick != null) Modifier.clickable(onClickLabel = "Открыть чат", onClick = onClick) else Modifier)
            .semantics { contentDescription = "Переслано из «$from»" },
    ) {
        // Without the intrinsic height on the row, fillMaxHeight here would have no bounded height
        // to fill.
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        Column(Modifier.padding(start = 8.dp, top = 4.dp, end = 10.dp, bottom = 5.dp)) {
            AppText(
                "Переслано из «$from»", color = accent, style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Per-item author lines appear only when more than one message was forwarded. The
            // user's own messages read "Вы" instead of the author field.
            ref.items.forEach { m ->
                if (ref.items.size > 1) AppText(
                    if (m.mine) "Вы" else m.author, color = accent, style = MaterialTheme.typography.labelSmall, maxLines = 1,
                )
                AppText(
                    Forwards.withFiles(m), color = ink.copy(alpha = 0.86f), style = MaterialTheme.typography.bodyMedium,
                    maxLines = 6, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
