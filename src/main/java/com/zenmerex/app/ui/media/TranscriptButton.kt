/*
 * Draws a square button for one voice item that reflects how far that item's transcription has got
 * and passes taps to the transcriber. It reads two flows from the transcriber's store: a state map
 * keyed by item id and a set of folded ids. From these it derives three flags, busy, done and
 * shown. Those flags choose both the accessibility label and the badge drawn inside the button.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.core.voice.VoiceTranscripts
import com.zenmerex.app.ui.common.AppText

/**
 * The default modifier supplies start padding, and a caller passing its own modifier replaces it
 * entirely. A non-null fill overrides the badge background in every state.
 */
@Composable
fun TranscriptButton(
    transcriber: VoiceTranscriber,
    item: PlayItem,
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier.padding(start = 6.dp),
    fill: Color? = null,
) {
    // Both flows are collected as Compose state, so an emission from either one recomposes the
    // button; an item with no entry gives null and counts as neither busy nor done.
    val states by transcriber.store.states.collectAsState()
    val folded by transcriber.store.folded.collectAsState()
    val voiceState = states[item.id]
    val done = voiceState is VoiceTranscripts.State.Done
    // Example: a Done item whose id is in folded gives done true and shown false, so it gets the
    // show label and the arrow-plus-A badge.
    val shown = done && item.id !in folded
    // Own messages use the given ink, others the theme's primary color.
    val tint = if (mine) ink else MaterialTheme.colorScheme.primary
    val busy = voiceState is VoiceTranscripts.State.Working
    // Busy is tested first, and shown is tested before done because shown implies done; swapping
    // those two would make a displayed transcript offer the show label.
    val label = when {
        busy -> "Расшифровываю"
        shown -> "Скрыть расшифровку"
        done -> "Показать расшифровку"
        else -> "Расшифровать"
    }
    // The outer 44dp box is the touch target, and clicks are disabled while Working so repeat taps
    // never reach tap during a transcription.
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = !busy, onClickLabel = label) { transcriber.tap(item) }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Without fill, the background is the tint at 14% alpha.
        Box(
            modifier = Modifier
                .size(width = 34.dp, height = 28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(fill ?: tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // Branches follow the same precedence as the label.
            when {
                busy -> CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = tint,
                    strokeWidth = 2.dp,
                )
                // The up arrow appears only when a transcript is being displayed.
                shown -> Icon(
                    Icons.Rounded.KeyboardArrowUp,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = tint,
                )
                else -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Any state besides busy or shown, including a Done item that is folded, falls
                    // through to this arrow-and-letter badge.
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = tint,
                    )
                    AppText(
                        "A",
                        color = tint,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
