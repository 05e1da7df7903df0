/*
 * Shows a translucent panel over the whole chat while files are dragged, with one or two stacked
 * drop zones that reflect the given drag state. FileDropOverlay reads hasMedia to decide whether a
 * second, media zone appears, and reads asFile to pick which zone is highlighted. DropZone only
 * draws a single zone's colors, icon, label and selected semantics. Nothing here handles the drop
 * or keeps state, so the highlight changes only when the caller passes a new state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText

/**
 * Drop overlay for the chat: a single file zone, or an uncompressed and a
 * compressed zone when the drag carries media.
 */
@Composable
fun FileDropOverlay(state: FileDrop.State, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    Column(
        modifier
            .fillMaxSize()
            .padding(8.dp)
            .background(cs.surface.copy(alpha = 0.94f), RoundedCornerShape(16.dp)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Without media this zone is the only child, and weight(1f) makes it fill the height. With
        // media, both zones have weight 1f, so each gets half of what is left after the 8dp gap.
        DropZone(
            label = if (state.hasMedia) "Без сжатия" else "Прикрепить файлы",
            chosen = state.asFile,
            media = false,
            modifier = Modifier.weight(1f),
        )
        // The compressed zone is chosen exactly when the uncompressed one is not, so when media is
        // present exactly one of the two zones is highlighted.
        if (state.hasMedia) {
            DropZone(
                label = "Со сжатием",
                chosen = !state.asFile,
                media = true,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun DropZone(label: String, chosen: Boolean, media: Boolean, modifier: Modifier) {
    val cs = MaterialTheme.colorScheme
    // The chosen zone uses the primary container color pair and the other zone uses a neutral
    // surface; fg is always the matching content color for bg.
    val bg = if (chosen) cs.primaryContainer else cs.surfaceContainerHigh
    val fg = if (chosen) cs.onPrimaryContainer else cs.onSurfaceVariant
    // mergeDescendants joins the icon and label into one accessibility node that reports the
    // selected state. The icon has no description, so the label is what gets announced.
    Box(
        modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .semantics(mergeDescendants = true) { selected = chosen },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                if (media) Icons.Outlined.PhotoLibrary else Icons.Outlined.AttachFile,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = fg,
            )
            AppText(label, color = fg, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        }
    }
}
