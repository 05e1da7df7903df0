/*
 * Draws an assistant's face as a round button that takes taps and long presses, with a progress
 * ring over it while a hold is under way. PresenceHero clips a box to a circle, attaches tap and
 * long-press handlers with their accessibility labels, and paints the face inside it. The caller
 * drives holdProgress, which only sets how far the ring reaches. RadioFace fixes the size at 72dp
 * and passes everything else through.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence

/**
 * The face as a round button of [size]: a tap calls [onTap], a long press [onHold], and a held
 * press ([holdProgress] above 0) fills a ring round it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PresenceHero(
    state: Presence,
    onTap: () -> Unit,
    onHold: () -> Unit,
    avatarKey: String?,
    playback: AvatarPlayback?,
    grained: Boolean,
    visible: Boolean,
    size: Dp,
    tapLabel: String,
    holdLabel: String,
    contentDescription: String,
    packId: String?,
    outfit: Outfit,
    holdProgress: Float,
) {
    // The ring takes the theme's primary colour, read during composition.
    val ring = MaterialTheme.colorScheme.primary
    // Clipping comes before the clickable, so the press ripple stays inside the circle.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .combinedClickable(onClickLabel = tapLabel, onLongClickLabel = holdLabel, onLongClick = onHold, onClick = onTap)
            .semantics { this.contentDescription = contentDescription }
            .drawWithContent {
                // The content is drawn first, so the ring paints over the face.
                drawContent()
                // At 0 or below no ring is drawn.
                if (holdProgress > 0f) {
                    // The arc starts at -90 degrees, the top, and sweeps clockwise, so a
                    // holdProgress of 0.25 sweeps 90 degrees. The stroke is centred on the box
                    // edge, so the circle clip above cuts away its outer half.
                    drawArc(ring, -90f, 360f * holdProgress, false, style = Stroke(3.dp.toPx()))
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The face is laid out at the full button size.
        PresenceFace(
            state, contentDescription, avatarKey, size,
            playback = playback, motion = grained, visible = visible, packId = packId, outfit = outfit,
        )
    }
}

/** The radio layout's face: [PresenceHero] at the round face's 72dp. */
@Composable
fun RadioFace(
    state: Presence,
    onTap: () -> Unit,
    onHold: () -> Unit,
    avatarKey: String?,
    playback: AvatarPlayback?,
    grained: Boolean,
    visible: Boolean,
    tapLabel: String,
    holdLabel: String,
    contentDescription: String,
    packId: String?,
    outfit: Outfit,
    holdProgress: Float,
) = PresenceHero(
    state, onTap, onHold, avatarKey, playback, grained, visible, 72.dp,
    tapLabel, holdLabel, contentDescription, packId, outfit, holdProgress,
)
