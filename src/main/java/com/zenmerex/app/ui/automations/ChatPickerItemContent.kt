/*
 * Draws one row of a chat picker list: an avatar, a one-line title and a subtitle for the session
 * at index i. Tapping the row passes that session's id to onPick. The class has the four-argument
 * shape used for lazy list item content. It builds the row as a composable lambda and runs it on
 * the composer it is handed, so scope and changed are never read.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.sessions.AgentAvatar
import com.zenmerex.app.ui.sessions.relativeTime

// One selectable chat row inside the picker's lazy body.
private class ChatPickerItemContent(private val items: List<SessionInfo>, private val onPick: (String) -> Unit) : (LazyItemScope, Int, Composer, Int) -> Unit { override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
                // The lazy list must pass an index below items.size, or this throws.
                val s = items[i]
                // A composable lambda compiles to (Composer, Int) -> Unit, so it can run on the composer handed in here.
                val row: @Composable () -> Unit = {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = { onPick(s.id) })
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AgentAvatar(s.agent, size = 26.dp)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // Long titles are cut to one line with an ellipsis.
                        AppText(s.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        // For a path like "/home/u/proj", the subtitle is "proj · " followed by
                        // the relative time. A null path is dropped, leaving just the time. A path
                        // ending in '/' gives an empty segment, which is kept.
                        AppText(
                            listOfNotNull(s.path?.substringAfterLast('/'), relativeTime(s.lastActivityAt)).joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                }
                // The row runs on the composer given for this item, with 0 passed as its changed
                // flags.
                @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                (row as (Composer, Int) -> Unit)(composer, 0)
} }
