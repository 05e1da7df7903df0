/*
 * Small Compose pieces for chat rows: a dimmed alarm icon marking scheduled items, a status pill
 * with a label and an optional spinner, and a wrapping row of attachment chips. Each is stateless
 * and shares nothing with the others; callers pass the color, the text and spinning flag, or the
 * attachment list.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.ui.common.AppText

@Composable
internal fun ScheduledMark(color: Color) {
    // The caller's color is drawn at 70% of its alpha, so opaque black becomes alpha 0.7.
    Icon(
        imageVector = Icons.Outlined.Alarm,
        contentDescription = "Отложенное",
        tint = color.copy(alpha = 0.7f),
        modifier = Modifier
            .padding(end = 3.dp)
            .size(12.dp),
    )
}

/**
 * Строка статуса: текст и, пока идёт работа, спиннер перед ним.
 */
@Composable
internal fun StatusLine(text: String, spinning: Boolean) {
    Row(
        modifier = Modifier.padding(top = 4.dp, end = 4.dp).servicePill(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator is indeterminate, so it keeps spinning until recomposed with spinning
        // false.
        if (spinning) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                strokeWidth = 1.5.dp,
            )
        }
        // This 6dp gap is emitted even without the spinner, so the text is always offset from the
        // pill's start.
        Spacer(Modifier.width(6.dp))
        AppText(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Компактные чипы вложений: переносятся по строкам и прижаты к концу строки.
 */
@Composable
fun AttachmentChips(items: List<AttachmentRef>,
                    modifier: Modifier = Modifier,
) {
    androidx.compose.foundation.layout.FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Chips keep list order; an empty list leaves only the empty row.
        items.forEach { AttachmentChip(it) }
    }
}
