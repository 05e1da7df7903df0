/*
 * Chooses one of three layouts for a message's photos, drawing each cell through BubblePhotos.draw
 * inside an AttachmentOwnMenu built by ownMenu for that index. A lone photo either keeps its own
 * height or gets a clamped width-to-height ratio, while several photos fill a two-column grid
 * capped at six cells. Every layout starts from the same shell modifier, so inset padding and
 * rounding apply to the whole block rather than to each cell. In the grid, each cell routes
 * opening and actions through attachmentClicks with its own index.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText

// Lays out a message's attached photos: a single photo on its own, otherwise up to
// six photos in rows of two, with a "+n" overlay on the last one when more exist.
@Composable
internal fun PhotoGrid(photos: BubblePhotos, inset: Boolean) {
    val gap = 2.dp
    // Declared as var so the inset step can extend it; without inset it stays a bare Modifier.
    var shell: Modifier = Modifier
    // Inset photos are padded horizontally and get rounded corners.
    if (inset) shell = shell.padding(horizontal = 6.dp).clip(RoundedCornerShape(12.dp))
    // With ownHeight only the width is fixed and draw decides the height, so no aspect ratio is
    // forced here.
    if (photos.count == 1 && photos.ownHeight) {
        AttachmentOwnMenu(ownMenu(photos, 0)) { photos.draw(0, shell.fillMaxWidth()) }
        return
    }
    if (photos.count == 1) {
        // Falls back to 1f when either size is null or not positive, which also avoids dividing by
        // zero; a 4000x1000 photo gives 4.0, clamped to 1.8.
        val ratio = if ((photos.width ?: 0) > 0 && (photos.height ?: 0) > 0)
            photos.width!!.toFloat() / photos.height!! else 1f
        // Clamp the aspect ratio of extreme panoramas and tall photos.
        val esize = ratio.coerceIn(0.62f, 1.8f)
        AttachmentOwnMenu(ownMenu(photos, 0)) {
            photos.draw(0, shell.fillMaxWidth().aspectRatio(esize))
        }
        return
    }
    // With 9 photos only 6 cells are laid out and the last one shows "+3".
    val shown = minOf(photos.count, 6)
    Column(shell.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        // Row count is shown divided by two, rounded up: 5 photos give 3 rows, the last holding
        // one cell.
        repeat((shown + 1) / 2) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                repeat(2) { col ->
                    val i = row * 2 + col
                    // Skips the empty second slot of an odd last row, leaving the lone cell as the
                    // only weighted child so it takes the full width.
                    if (i < shown) {
                        // The last photo of an odd count spans a whole row.
                        val lone = i == shown - 1 && shown % 2 == 1
                        Box(
                            Modifier.weight(1f).aspectRatio(if (lone) 2f else 1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            AttachmentOwnMenu(ownMenu(photos, i)) {
                                Box(
                                    Modifier.fillMaxSize().attachmentClicks(
                                        onOpen = { photos.onOpen(i) },
                                        label = "Открыть фото",
                                        actions = { photos.actions(i) },
                                    ),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    photos.draw(i, Modifier.fillMaxSize())
                                    // The overlay appears only on the last laid-out cell and only
                                    // when photos were cut off, that is when count exceeds six.
                                    if (i == shown - 1 && photos.count > shown) {
                                        Box(
                                            Modifier.fillMaxSize()
                                                .background(Color.Black.copy(alpha = 0.45f)),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            AppText(
                                                "+${photos.count - shown}",
                                                color = Color.White,
                                                style = MaterialTheme.typography.titleLarge,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
