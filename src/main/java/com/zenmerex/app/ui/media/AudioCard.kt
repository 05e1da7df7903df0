/*
 * Provides Compose pieces for an inline audio message bubble. AudioCard puts its content in a
 * rounded Surface of bounded width and passes the item, queue, actions and detail on to
 * audioCardContent. rememberHasCopy and rememberCover run their checks and decoding on
 * Dispatchers.IO inside produceState, so they return a placeholder (true, or null) until that work
 * finishes, and they rerun when their keys change. DownloadBadge draws a small circular download
 * mark whose colors depend on mine.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.MessageAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Whether [item] has a reusable on-device copy, re-checked whenever the player's loading flag (or the
 *  cache key) changes. */
@Composable
internal fun rememberHasCopy(item: PlayItem, state: NowState?): Boolean {
    // Starting at true means a copy is assumed to exist until the IO check returns, and a change
    // to either key starts the check again.
    val hasCopy by produceState(initialValue = true, item.cacheKey, state?.loading) {
        value = withContext(Dispatchers.IO) { copyExists(item) }
    }
    return hasCopy
}

@Composable
internal fun DownloadBadge(mine: Boolean, ink: Color, modifier: Modifier) {
    val bg = if (mine) ink else MaterialTheme.colorScheme.primary
    val fg = if (mine) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.onPrimary
    // The outer 18dp circle is filled with surface, and after 2dp of padding the inner 14dp circle
    // is filled with bg, which leaves a 2dp surface-colored ring.
    Box(
        modifier = modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .padding(2.dp)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Rounded.ArrowDownward,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = fg,
        )
    }
}

/** Decode the embedded cover on IO so the image isn't decoded on the main thread. */
@Composable
fun rememberCover(info: AudioTags.Info?): ImageBitmap? {
    val bytes = info?.cover
    // Keyed only on the cover bytes, so the image is decoded once per bytes value, and the result
    // stays null when there is no cover.
    return produceState<ImageBitmap?>(initialValue = null, bytes) {
        value = bytes?.let { withContext(Dispatchers.IO) { decodeCover(it) } }
    }.value
}

/**
 * Inline audio message bubble.
 */
@Composable
fun AudioCard(item: PlayItem, queue: () -> List<PlayItem>, detail: String?, actions: List<MessageAction> = emptyList(), modifier: Modifier = Modifier) {
    // The bubble is never narrower than 240dp or wider than 320dp, whatever its content measures.
    Surface(
        modifier = modifier.widthIn(min = 240.dp, max = 320.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        audioCardContent(item, queue, actions, detail)
    }
}
