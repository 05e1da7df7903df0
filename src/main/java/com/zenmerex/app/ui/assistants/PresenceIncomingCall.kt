/*
 * Renders an incoming call as the calling assistant's own portrait rather than as a separate
 * overlay screen. RoundFrame wraps any content in a circular glass frame, adding a soft halo on a
 * light backdrop and a ring whose weight reflects the assistant's current activity.
 * PresenceIncomingCall hands everything to CommPortrait, turns both tap and hold into answering,
 * and supplies a PresenceCardAccent line carrying the answer and later actions.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceBackdrop
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.ui.common.floatingGlass
import com.zenmerex.app.ui.theme.LocalAppTokens

/** Круглый портрет «в свободном плавании» — та же рамка с мягким свечением. */
@Composable
internal fun RoundFrame(presence: Presence, content: @Composable () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val tokens = LocalAppTokens.current
    val look = LocalPresenceLook.current
    // Светлый фон: мягкий радиальный «ореол» за лицом; тонкое кольцо рисуется всегда.
    val light = look.backdrop == PresenceBackdrop.Light
    // The soft accent token is used when app tokens exist, otherwise primaryContainer; the same
    // colour feeds both the halo and nothing else.
    val ring = tokens?.accentSoft ?: cs.primaryContainer
    // Only Speaking, Listening and Hearing count as active; every other activity gets the thin
    // muted ring.
    val speaking = presence.activity == Presence.Activity.Speaking ||
        presence.activity == Presence.Activity.Listening ||
        presence.activity == Presence.Activity.Hearing
    // The 5dp padding keeps the inner ring and halo inset from the glass edge.
    Box(
        modifier = Modifier
            .floatingGlass(CircleShape)
            .padding(5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .then(
                    if (light) {
                        // The halo runs from the full ring colour at the centre to 35% alpha at
                        // the rim.
                        Modifier.background(
                            Brush.radialGradient(listOf(ring, ring.copy(alpha = 0.35f))),
                            CircleShape,
                        )
                    } else {
                        // On any non-light backdrop there is no halo, only the ring.
                        Modifier
                    },
                )
                .drawWithContent {
                    // With default radius and centre the circle fits the box, so the ring tracks
                    // the portrait size; active draws a 2dp primary stroke, idle a 1dp stroke at
                    // 30% alpha.
                    drawCircle(
                        color = if (speaking) cs.primary else (tokens?.text50 ?: cs.onSurfaceVariant).copy(alpha = 0.3f),
                        style = Stroke(width = if (speaking) 2.dp.toPx() else 1.dp.toPx()),
                    )
                    // The ring is drawn first, so the content paints over it.
                    drawContent()
                },
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

/**
 * Входящий звонок — не экран поверх, а ассистент, который позвонил.
 */
@Composable
fun PresenceIncomingCall(
    call: PresenceCall,
    presence: Presence,
    name: String,
    avatar: String?,
    onAnswer: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
    side: Dp = commFaceSide(),
    packId: String? = AssistantAvatars.floatingPack(avatar, avatar)?.id,
    playback: AvatarPlayback? = null,
    motion: Boolean = true,
    visible: Boolean = true,
    noise: Boolean = true,
    outfit: Outfit? = Outfit.None,
    atRight: Boolean = false,
) {
    // A null outfit falls back to Outfit.None, and atRight is passed as buttonsBefore so the
    // buttons sit before the face.
    CommPortrait(
        presence = presence,
        name = name,
        avatar = avatar,
        side = side,
        onTap = onAnswer,
        onHold = onAnswer,
        modifier = modifier,
        hint = "Ответить на вызов",
        motion = motion,
        packId = packId,
        playback = playback,
        visible = visible,
        outfit = outfit ?: Outfit.None,
        noise = noise,
        buttonsBefore = atRight,
        line = {
            PresenceCardAccent(name, call, onAnswer, onLater, side)
        },
    )
}
