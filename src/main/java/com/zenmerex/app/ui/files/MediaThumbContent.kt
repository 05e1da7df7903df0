/*
 * Draws a file thumbnail from the current ThumbState: a spinner while loading, a cropped bitmap
 * when ready, and a broken-image icon with the file name on failure. When a save step is passed, a
 * dimmed overlay with a progress ring and step text is stacked over the same Box. Reading the
 * state's value during composition means that any change to it recomposes this view.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.ui.common.AppText
import java.io.File

/**
 * Returns the lease holder's current value; reading it inside composition subscribes the caller to
 * later changes.
 */
private fun leaseOf(state: MutableState<MediaLease?>) = state.value

/**
 * Reads the thumbnail state once so the when branch below works on a single snapshot of it.
 */
private fun thumbStateOf(s: MutableState<ThumbState>): ThumbState = s.value

@Composable
internal fun MediaThumbContent(
    modifier: Modifier,
    target: FileTarget?,
    file: File?,
    sizeOverride: Modifier?,
    frameOverride: Modifier?,
    size: Dp,
    step: SaveStep?,
    state: MutableState<ThumbState>,
) {
    // The Box centres its children. A ready image gets a fixed size only when both overrides are
    // null; if either is set, it fills whatever size the caller's modifier gives the Box.
    Box(modifier, contentAlignment = Alignment.Center) {
        // Binding to s lets the Ready and Failed branches smart-cast, so s.bmp and s.why come from
        // the same read.
        when (val s = thumbStateOf(state)) {
            // The spinner stays at 20dp whatever thumbnail size is requested.
            ThumbState.Loading ->
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            is ThumbState.Ready -> Image(
                bitmap = s.bmp,
                contentDescription = target?.name ?: file?.name,
                modifier = if (sizeOverride == null && frameOverride == null)
                    Modifier.size(size) else Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            is ThumbState.Failed -> Column(
                modifier = Modifier.padding(6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Outlined.BrokenImage,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The name falls back from target to file to empty. Only an exact match on the
                // fixed message adds that prefix. For example, with a null target, file a.jpg and
                // any other reason, the label is just a.jpg.
                val label =
                    if (s.why == "Файл не найден") "Файл не найден: ${target?.name ?: file?.name ?: ""}"
                    else target?.name ?: file?.name ?: ""
                AppText(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The overlay is placed after the content, so it draws on top, and matchParentSize lets it
        // cover the thumbnail without enlarging the Box.
        if (step != null) {
            // Merging descendants makes accessibility services read the ring and its words as one
            // element.
            Box(
                Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .semantics(mergeDescendants = true) { /* единый элемент для TalkBack */ },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A white 28dp ring stays readable against the 45% black scrim.
                    SaveRing(step, Color.White, 28.dp)
                    AppText(
                        text = saveWords(step),
                        color = Color.White,
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
