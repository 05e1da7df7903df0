/*
 * Draws one message search hit as a clickable row inside a GroupRow. The row shows the hit's
 * snippet with the query terms highlighted, followed by an author label and a relative time. Every
 * row built by one instance opens the same sid, at that hit's seq.
 */
package com.zenmerex.app.ui.sessions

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
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.highlight
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.GroupRow

// info is null when the hit's session is not in the list; the author label
// then falls back to "Агент".
private class MessagesPaneItem(
    private val items: List<HappierClient.SearchHit>,
    private val shownList: List<HappierClient.SearchHit>,
    private val onOpen: (sid: String, seq: Long) -> Unit,
    private val sid: String,
    private val terms: List<String>,
    private val info: SessionInfo?,
) : (@Composable LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the index falls outside items.
        val h = items[index]
        // The position is taken from items, while the total is shownList.size.
        GroupRow(index, shownList.size) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpen(sid, h.seq) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // Highlights the matched query words in the excerpt.
                AppText(
                    h.snippet.highlight(terms),
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
                // Only the exact role "user" shows "Вы"; any other role, for example "assistant",
                // takes the agent title.
                val who = if (h.role == "user") "Вы" else (info?.agent?.title ?: "Агент")
                // For a user hit this reads "Вы · " followed by relativeTime of h.at.
                AppText(
                    "$who · ${relativeTime(h.at)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
