/*
 * Draws the row at a given index in a lazy list of shown messages: a small muted byline from
 * ChatForget.byline above the message body. Whether one is null decides, for every row alike,
 * between full text and a clipped preview.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.common.AppText

/**
 * one is only null-checked, never read, so passing any non-null message shows every row in full.
 */
private class ChatForgetMessagesItemContent(private val items: List<ChatForget.Shown>,private val one: ChatForget.Shown?) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val msg = items[index]
        // One row per message: who said it, then the text.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            AppText(
                ChatForget.byline(msg),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // One message: show it whole. Several: a preview,
            // ellipsized after three lines.
            if (one != null) {
                AppText(
                    msg.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            } else {
                // For example, a six-line message here shows its first three lines, ending in an
                // ellipsis.
                AppText(
                    msg.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
