/*
 * Renders one search hit as a clickable row inside a grouped list. The invoke operator takes the
 * hit at index i from items and shows its highlighted snippet above a caption with the sender and
 * time. Tapping the row passes that hit to onJump.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.GroupRow

import java.text.SimpleDateFormat
import java.util.Date

class ItemsIndexedItem(
    private val items: List<ChatSearch.Hit>,
    private val hits: List<ChatSearch.Hit>,
    private val onJump: (ChatSearch.Hit) -> Unit,
    private val agentName: String,
    private val time: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie in 0 until items.size, or the list lookup throws.
        val hit = items[i]
        // GroupRow receives the position i and the count hits.size, with zero inset.
        GroupRow(i, hits.size, inset = 0.dp) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onJump(hit) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // The snippet text goes through highlightMarks with its marks and highlightStyle;
                // anything past three lines is cut with an ellipsis.
                AppText(
                    highlightMarks(hit.snippet.text, hit.snippet.marks, highlightStyle()),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
                // The caption reads "Вы" for the user's own hits, otherwise fromName, falling back
                // to agentName when that is null. The time appears only when at > 0 and is
                // formatted from epoch millis; otherwise listOfNotNull drops it, so an own hit
                // with at = 0 shows just "Вы".
                AppText(
                    listOfNotNull(
                        if (hit.mine) "Вы" else hit.fromName ?: agentName,
                        hit.at.takeIf { it > 0 }?.let { time.format(Date(it)) },
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
