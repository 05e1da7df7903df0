package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceAttention
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.NoticeMotion
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * A single assistant's face, drawn from one [Presence] snapshot: the animated portrait, its
 * activity ring and its edge badges. The talk animation lives in [AnimatedAvatarPortrait]; the
 * portrait is laid inside [OutfitLayers] so an [Outfit] can be worn over it.
 *
 * @param presence the assistant's live state.
 * @param name the assistant's display name.
 * @param avatar the assistant's avatar name.
 * @param size the face diameter.
 * @param face the portrait's size inside the ring; a busy or muted face is held to at most 80% of
 *   [size].
 * @param playback a playback the caller owns, or null for one local to this face.
 * @param motion `false` holds the face still.
 * @param visible the host surface's visibility; the ring and outfit animate only while both
 *   [motion] and [visible] are on.
 * @param packId the floating avatar pack the face is drawn from; defaults to the pack for [avatar].
 * @param badges draws the edge badges.
 * @param outfit the look laid over the portrait; a do-not-disturb face wears [Outfit.Quiet] instead.
 */
@Composable
fun PresenceFace(
    presence: Presence,
    name: String,
    avatar: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    face: Dp = size * 0.8f,
    playback: AvatarPlayback? = null,
    motion: Boolean = true,
    visible: Boolean = true,
    packId: String? = AssistantAvatars.floatingPack(avatar, avatar)?.id,
    badges: Boolean = true,
    outfit: Outfit? = Outfit.None,
) {
    // The caller may own the playback so several faces talk in step; otherwise the face keeps its own.
    val live = playback ?: remember { AvatarPlayback() }
    // The pose the face calls for right now — its mood and any extra.
    val choice = presence.pose
    val micOff = Presence.Mark.MicOff in presence.marks
    val quiet = Presence.Mark.DoNotDisturb in presence.marks
    // A busy or muted face is held to at most 80% of the full size.
    val headRoom = if (presence.busy || micOff) minOf(face, size * 0.8f) else face
    // Animating the size lets the portrait ease over 180ms instead of snapping when busy or mute
    // flips.
    val faceSize by animateDpAsState(targetValue = headRoom, animationSpec = tween(180, easing = NoticeMotion.easing))
    Box(
        modifier = modifier.size(size).semantics { stateDescription = presence.said() },
        contentAlignment = Alignment.Center,
    ) {
        // The ring sits behind the portrait.
        PresenceRing(presence.activity, micOff, size, motion && visible)
        // Do-not-disturb overrides any outfit passed in. With no pack, the avatar name stands in
        // as the outfit key.
        OutfitLayers(if (quiet) Outfit.Quiet else outfit, packId ?: avatar, faceSize, motion && visible) {
            AnimatedAvatarPortrait(
                name = name,
                original = avatar,
                size = faceSize,
                playback = live,
                automatic = choice.mood,
                enabled = packId != null,
                motion = motion,
                visible = visible,
                modifier = Modifier.quieted(quiet),
                packId = packId.orEmpty(),
                automaticExtra = choice.extra,
            )
        }
        // Badges scale with the face but stay readable and small. A 40dp face gives 12dp, raised
        // to 14dp; a 100dp face gives 30dp, capped at 22dp.
        if (badges) PresenceBadges(presence, (size * 0.3f).coerceIn(14.dp, 22.dp))
    }
}

/**
 * Dims a do-not-disturb face: draws it at reduced alpha and desaturated, with the grey clipped to
 * the content's own alpha. Returns the modifier unchanged when [quiet] is false.
 */
fun Modifier.quieted(quiet: Boolean): Modifier = if (!quiet) this else this
    .graphicsLayer {
        alpha = 0.55f
        // Offscreen compositing makes the blend modes below act on this layer's own pixels rather
        // than on whatever lies behind the face. The 0.55 alpha is then applied once to the
        // finished layer.
        compositingStrategy = CompositingStrategy.Offscreen
    }
    .drawWithContent {
        // Pull the colour out first...
        drawContent()
        // Saturation blending takes saturation from the grey and hue and luminosity from the
        // portrait. At 0.35 alpha this only partly drains the colour.
        drawRect(Color.Gray.copy(alpha = 0.35f), blendMode = BlendMode.Saturation)
        // ...then clip the result to the portrait's own alpha, so the grey stops where the avatar does.
        val bounds = Rect(Offset.Zero, size)
        // The second pass draws the content into a DstIn layer, which keeps only the pixels
        // already drawn where the content has alpha. This trims the full-rect grey wash back to
        // the portrait's outline.
        drawContext.canvas.saveLayer(bounds, Paint().apply { blendMode = BlendMode.DstIn })
        drawContent()
        drawContext.canvas.restore()
    }

/** The activity ring behind the portrait: a spinner while connecting or thinking, a swelling wash
 *  and ring while speaking, a pulsing ring while hearing, a faint ring while listening; a dashed
 *  ring overrides them all while the mic is off. */
@Composable
private fun PresenceRing(activity: Presence.Activity, muted: Boolean, diameter: Dp, animate: Boolean = true) {
    val accent = MaterialTheme.colorScheme.primary
    val ink = MaterialTheme.colorScheme.outline
    val pad = MaterialTheme.colorScheme.surfaceContainerHighest
    // Settled and unmuted, the face sits bare.
    if ((activity == Presence.Activity.Idle || activity == Presence.Activity.Ended) && !muted) return
    // At 96% of the face diameter the ring sits just inside the badges' box.
    val ring = diameter * 0.96f
    // The backing disc is drawn under every ring state that gets this far, muted included.
    Box(Modifier.size(ring).background(pad, CircleShape))
    if (muted) {
        // Mic off: a dashed ring, which outranks every live state.
        Box(Modifier.size(ring).drawBehind {
            val stroke = 2.dp.toPx()
            drawCircle(
                color = ink,
                radius = size.minDimension / 2f - stroke / 2f,
                style = Stroke(width = stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))),
            )
        })
        // Returning here keeps the live-state rings from drawing on top of the mute ring.
        return
    }
    when (activity) {
        Presence.Activity.Connecting, Presence.Activity.Thinking ->
            if (animate) {
                CircularProgressIndicator(
                    modifier = Modifier.size(ring),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            } else {
                // Held still: a fixed partial arc instead of a running spinner.
                CircularProgressIndicator(
                    progress = { 0.3f },
                    modifier = Modifier.size(ring),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            }

        Presence.Activity.Speaking -> {
            // A soft wash that swells behind a steady ring.
            val s = if (animate) rememberInfiniteTransition().animateFloat(
                initialValue = 1f,
                targetValue = 1.10f,
                animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
            ).value else 1.05f
            Box(Modifier.size(ring).scale(s).background(accent.copy(alpha = 0.16f), CircleShape))
            Box(Modifier.size(ring).border(3.dp, accent, CircleShape))
        }

        Presence.Activity.Hearing -> {
            // Hearing pulses the ring itself between 94% and full size every 600ms each way. Held
            // still, it sits at full size.
            val a = if (animate) rememberInfiniteTransition().animateFloat(
                initialValue = 0.94f,
                targetValue = 1.0f,
                animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
            ).value else 1f
            Box(Modifier.size(ring).scale(a).border(3.dp, accent, CircleShape))
        }

        // Listening: a faint ring.
        Presence.Activity.Listening -> {
            Box(Modifier.size(ring).border(2.dp, accent.copy(alpha = 0.55f), CircleShape))
        }

        // Only reached while muted, which is handled above; kept so the when stays exhaustive.
        Presence.Activity.Idle, Presence.Activity.Ended -> Unit
    }
}

/**
 * The face's edge badges. The attention badge (new count, question, failure, or a shared whole
 * screen when there is no attention) sits at the top end. When [foot] is on, one live chip sits at
 * the bottom end: mic off wins, then sent, then speaking stop, then ready mic, then do-not-disturb.
 */
@Composable
fun BoxScope.PresenceBadges(presence: Presence, side: Dp, foot: Boolean = true) {
    val warm = LocalExtraColors.current
    val scheme = MaterialTheme.colorScheme
    val attention = presence.attention
    when (attention) {
        // New: the unread count, capped at 99+.
        PresenceAttention.New ->
            Badge(Alignment.TopEnd, side, scheme.primary, attention.label) {
                // A count of zero leaves the New badge as a bare dot. Counts above 99 read "99+"
                // so the text fits one line.
                if (presence.unread > 0) AppText(
                    if (presence.unread > 99) "99+" else presence.unread.toString(),
                    color = scheme.onPrimary,
                    fontSize = (side.value * 0.55f).sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        // A question and a held message share the same warning badge.
        PresenceAttention.Question, PresenceAttention.HeldMessage ->
            Badge(Alignment.TopEnd, side, warm.warning, attention.label) {
                AppText("?", color = Color.White, fontSize = (side.value * 0.62f).sp, fontWeight = FontWeight.Bold)
            }
        PresenceAttention.Failure ->
            Badge(Alignment.TopEnd, side, scheme.error, attention.label) {
                AppText("!", color = scheme.onError, fontSize = (side.value * 0.62f).sp, fontWeight = FontWeight.Bold)
            }
        // With no attention, a shared whole screen shows at the top end.
        null -> if (Presence.Mark.WholeScreen in presence.marks) IconBadge(
            Alignment.TopEnd, side, scheme.primary, scheme.onPrimary, Icons.AutoMirrored.Outlined.ScreenShare,
        )
    }
    // The live chip, in order of precedence.
    val chip: Triple<ImageVector, Color, Color>? = when {
        // The chip shows mic off whether or not the assistant is busy. word() and said() report it
        // only while busy.
        Presence.Mark.MicOff in presence.marks -> Triple(Icons.Outlined.MicOff, scheme.inverseSurface, scheme.inverseOnSurface)
        presence.reaction == Presence.Reaction.Sent -> Triple(Icons.Outlined.Check, warm.success, Color.White)
        presence.activity == Presence.Activity.Speaking ->
            Triple(Icons.Outlined.Stop, scheme.primary, scheme.onPrimary)
        presence.activity == Presence.Activity.Listening || presence.activity == Presence.Activity.Hearing ->
            Triple(Icons.Outlined.Mic, scheme.primary, scheme.onPrimary)
        Presence.Mark.DoNotDisturb in presence.marks ->
            Triple(Icons.Outlined.Bedtime, scheme.inverseSurface, scheme.inverseOnSurface)
        else -> null
    }
    // Turning foot off drops only the bottom chip; the top-end badge still draws.
    if (foot) chip?.let { (icon, fill, ink) -> IconBadge(Alignment.BottomEnd, side, fill, ink, icon) }
}

/** A badge holding a single icon tinted [ink]. */
@Composable
private fun BoxScope.IconBadge(align: Alignment, side: Dp, fill: Color, ink: Color, icon: ImageVector) =
    Badge(align, side, fill, null) {
        // Icon chips carry no description, so they add nothing to what is read aloud beyond the
        // face's state description.
        Icon(icon, contentDescription = null, modifier = Modifier.size(side * 0.62f), tint = ink)
    }

/**
 * A circular chip aligned within the face's box. A description replaces the chip's inner
 * semantics, so its content is read as that one label.
 */
@Composable
private fun BoxScope.Badge(
    align: Alignment, side: Dp, color: Color, description: String? = null, content: @Composable () -> Unit,
) {
    // A surface-coloured rim lifts the chip clear of whatever it lands on.
    val rim = MaterialTheme.colorScheme.surface
    Box(
        modifier = Modifier
            .align(align)
            .size(side)
            .then(if (description != null) Modifier.clearAndSetSemantics { contentDescription = description } else Modifier)
            .drawBehind {
                // The rim circle reaches 1.5dp past the chip's bounds and is drawn behind its
                // fill, so only a thin ring shows around it.
                val radius = size.minDimension / 2f
                drawCircle(color = rim, radius = radius + 1.5.dp.toPx(), center = Offset(size.width / 2f, size.height / 2f))
            }
            .background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The short word under an assistant's name in a row; null when there is nothing to say. */
fun Presence.word(): String? {
    // Mic off only takes over the row word while the assistant is busy. An idle muted assistant
    // falls through to the usual words.
    if (Presence.Mark.MicOff in marks && busy) return "микрофон выключен"
    if (reaction == Presence.Reaction.Sent) return "отправлено"
    return when (activity) {
        Presence.Activity.Connecting -> "подключается…"
        Presence.Activity.Listening -> "слушает"
        Presence.Activity.Hearing -> "слышит вас"
        Presence.Activity.Thinking -> "думает…"
        Presence.Activity.Speaking -> "говорит"
        else -> if (Presence.Mark.DoNotDisturb in marks) "не беспокоить" else null
    }
}

/** The spoken state of an assistant, used as the face's state description. Idle has a word too,
 *  so the face always says something when read. */
fun Presence.said(): String {
    // The when covers every activity, so this always returns a non-empty phrase.
    if (Presence.Mark.MicOff in marks && busy) return "Микрофон выключен"
    if (reaction == Presence.Reaction.Sent) return "Отправлено"
    return when (activity) {
        Presence.Activity.Connecting -> "Подключается"
        Presence.Activity.Listening -> "Слушает"
        Presence.Activity.Hearing -> "Слышит вас"
        Presence.Activity.Thinking -> "Думает"
        Presence.Activity.Speaking -> "Говорит"
        Presence.Activity.Ended -> "Разговор закончен"
        Presence.Activity.Idle -> if (Presence.Mark.DoNotDisturb in marks) "Не беспокоить" else "Покой"
    }
}
