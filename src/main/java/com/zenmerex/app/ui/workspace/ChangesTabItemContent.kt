/*
 * Draws one changed-file row of a lazy list, picked by index from the entry list given at
 * construction. Each call reads the entry, colours a marker by its change kind, splits its path
 * into a file name and a parent directory, and ends the row with added and removed counts or a
 * binary label. Tapping the row passes that entry to the open callback.
 */
package com.zenmerex.app.ui.workspace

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.ExtraColors
import com.zenmerex.app.ui.theme.MonoFamily

// Row for one changed file in the changes list; binary files are not clickable.
class ChangesTabItemContent(
    private val items: List<HappierClient.ScmEntry>,
    private val onOpen: (HappierClient.ScmEntry) -> Unit,
    private val extra: ExtraColors,
) {
    /**
     * The index must lie within items, because the lookup below uses List.get and throws for any
     * other value.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val e = this.items[index]
        val binary = e.binary
        // The click lambda is remembered with the callback and the entry as keys, so recomposition
        // reuses one instance until either of them changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !binary,
                    onClick = remember(this.onOpen, e) { { this.onOpen(e) } },
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Deleted entries take the danger colour, added or untracked entries the success
            // colour, and any other kind the theme's primary colour.
            val kindColor = when (e.kind) {
                "deleted" -> this@ChangesTabItemContent.extra.danger
                "added", "untracked" -> this@ChangesTabItemContent.extra.success
                else -> MaterialTheme.colorScheme.primary
            }
            // The fixed 20dp width keeps file names lined up from row to row, whatever the marker
            // text.
            AppText(
                text = kindLabel(e.kind),
                color = kindColor,
                fontFamily = MonoFamily,
                modifier = Modifier.width(20.dp),
            )
            // Weight 1f gives the name column all the width left over, which pushes the counts to
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // If the path has no slash, the whole path is shown; "src/a/B.kt" shows "B.kt".
                AppText(
                    text = e.path.substringAfterLast('/'),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The empty default makes a path without a slash give no directory line;
                // "src/a/B.kt" gives "src/a".
                val dir = e.path.substringBeforeLast('/', "")
                if (dir.isNotEmpty()) {
                    AppText(
                        text = dir,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            if (binary) {
                AppText(
                    text = "бинарный",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                // Zero counts are hidden, but the spacer is always placed, so a 4dp gap stays even
                // when one side is missing.
                if (e.added > 0) {
                    AppText(
                        text = "+${e.added}",
                        color = this@ChangesTabItemContent.extra.success,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.width(4.dp))
                if (e.removed > 0) {
                    AppText(
                        text = "−${e.removed}",
                        color = this@ChangesTabItemContent.extra.danger,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
