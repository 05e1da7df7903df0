/*
 * Renders the inside of a card for an agent request that cannot be answered right now: a
 * shield-and-title row, the request summary, then a muted note. One flag picks the wording for
 * both the title and the note.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText

/**
 * When commandNone is true, the texts say the agent stopped without waiting and the request is
 * lost. When it is false, they say the computer is offline and the request can be resolved here
 * once it returns.
 */
@Composable
private fun AbandonedRequestsCardContent(promptSummary: String, commandNone: Boolean) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription keeps screen readers from announcing the icon, since the
            // title beside it carries the meaning.
            Icon(
                imageVector = Icons.Outlined.Shield,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            AppText(
                text = if (commandNone) {
                    "Агент остановился, не дождавшись ответа"
                } else {
                    "Агент сейчас не отвечает"
                },
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Four lines with an ellipsis cap how far a long prompt can stretch the card.
        AppText(
            text = promptSummary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        // This note uses smaller, muted text so it reads as secondary.
        AppText(
            text = if (commandNone) {
                "Ответить на это уже нельзя: запрос потерян вместе с остановкой агента."
            } else {
                "Компьютер не в сети. Когда он вернётся, запрос снова можно будет решить здесь."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
