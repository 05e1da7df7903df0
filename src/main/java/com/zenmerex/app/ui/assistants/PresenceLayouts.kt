package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceBackdrop
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.common.FLOATING_GLASS_ELEVATION
import com.zenmerex.app.ui.common.floatingGlass
import com.zenmerex.app.ui.common.floatingShadowReach
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlin.math.round

// Durations, in ms, of the static veil clearing: as a loud signal comes in,
// and after the call has ended.
internal const val STATIC_IN_MS = 360
internal const val STATIC_OUT_MS = 260

// Fixed bar heights of the five-bar level meter: the assistant's voice, the
// user's, and silence.
private val LEVEL_VOICE = listOf(5, 9, 13, 8, 11)
private val LEVEL_YOU = listOf(4, 7, 5, 10, 6)
private val LEVEL_FLAT = listOf(3, 3, 3, 3, 3)

/// The room a floating glass portrait's shadow needs around it.
internal val PRESENCE_SHADOW_ROOM: Dp =
    floatingShadowReach(FLOATING_GLASS_ELEVATION) + 2.dp

/// The mat between the portrait and the glass edge — a small fraction of the
/// side, never below 4dp.
private fun portraitPad(side: Dp): Dp = maxOf(4.dp, round(side.value * 0.04f).dp)

/// The corner radius of the portrait well, never below 10dp.
private fun portraitRadius(side: Dp): Dp = maxOf(10.dp, round(side.value * 0.13f).dp)

/**
 * The portrait of an assistant on a call: its avatar in a well on a floating
 * glass mat, with its presence badges, an optional button rail beside it, an
 * optional speech bubble and a caption beneath. A tap calls [onTap], a long
 * press [onHold]. Once the call has ended the avatar gives way to a dark plate
 * crossed by a flat line.
 */
@Composable fun CommPortrait(
    presence: Presence,
    name: String,
    avatar: String?,
    side: Dp,
    onTap: () -> Unit,
    onHold: () -> Unit,
    modifier: Modifier = Modifier,
    /// The accessibility label of the tap action.
    tapLabel: String? = null,
    /// Whether the portrait may animate.
    motion: Boolean = true,
    packId: String? = AssistantAvatars.floatingPack(avatar, avatar)?.id,
    playback: AvatarPlayback? = null,
    visible: Boolean = true,
    /// Shows the caption under the portrait.
    plate: Boolean = true,
    named: Boolean = false,
    outfit: Outfit = Outfit.None,
    /// A loud signal starts behind a white static veil that then clears.
    noise: Boolean = true,
    ringing: Boolean = false,
    /// Puts the button rail and the bubble before the portrait instead of after it.
    buttonsBefore: Boolean = false,
    /// Content hung off the portrait's top corner.
    corner: (@Composable () -> Unit)? = null,
    /// Content under the caption.
    line: (@Composable () -> Unit)? = null,
    /// Words shown in a bubble beside the portrait while the call is on.
    hint: String? = null,
    buttons: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    val tokens = LocalAppTokens.current
    val dark = tokens?.dark ?: false
    val ended = presence.activity == Presence.Activity.Ended
    val loud = motion && noise

    // Strength of the white static veil over the portrait.
    val static = remember { Animatable(if (loud) 1f else 0f) }
    // Runs once when the portrait enters composition. A portrait that starts out ringing keeps its
    // full veil here, and the ringing effect below clears it once the ringing stops.
    LaunchedEffect(Unit) {
        if (loud && !ringing) {
            static.animateTo(
                0f,
                tween(STATIC_IN_MS, easing = LinearEasing),
            )
        }
    }
    // Also runs on first composition, so a portrait that is already ended and loud flashes too.
    // snapTo cancels any clearing still running on the same Animatable.
    LaunchedEffect(ended) {
        // An ended call flashes the static once more and lets it clear.
        if (ended && loud) {
            static.snapTo(1f)
            static.animateTo(
                0f,
                tween(STATIC_OUT_MS, easing = LinearEasing),
            )
        }
    }
    // The sweep band's brightness breathes between 0.72 and 0.92 every 420ms. At 0.12 times that,
    // the band's alpha stays between about 0.086 and 0.11.
    val pulse = rememberInfiniteTransition().animateFloat(
        initialValue = 0.72f,
        targetValue = 0.92f,
        animationSpec = infiniteRepeatable(
            animation = tween(420),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // On first composition this effect can start alongside the one above. The later animateTo
    // cancels the earlier one, but both head to 0 at the same speed, so the veil clears the same
    // way.
    LaunchedEffect(ringing) {
        // When the ringing stops, any veil still up clears.
        if (!ringing && static.value > 0f && !ended) {
            static.animateTo(
                0f,
                tween(STATIC_IN_MS, easing = LinearEasing),
            )
        }
    }
    // One pass from top to bottom every 4s. Near the end the band hangs past the bottom edge, and
    // the well's clip cuts it off.
    val sweep = rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
    )
    // Drives the ringing flicker. Each 1.2s the ring's alpha ramps from 0.4 to 1 and then drops
    // straight back.
    val tick = rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
    )

    // For side 100dp: pad 4dp, radius 13dp, and the mat corner is 17dp, so the mat's corner
    // follows the well's at a pad's distance. At side 64dp the floors apply: pad 4dp, radius 10dp.
    val pad = portraitPad(side)
    val radius = portraitRadius(side)
    val mat = RoundedCornerShape(radius + pad)
    val well = RoundedCornerShape(radius)
    // Compact portraits tighten the rail spacing from 6dp to 4dp.
    val compact = side < 120.dp

    val pack = AssistantAvatars.pack(packId)
    val hue = pack?.let { Color(it.color) } ?: scheme.primary
    val soft = tokens?.accentSoft ?: scheme.primaryContainer
    // In the dark theme the soft accent is pulled 35% toward black before it is used as the well
    // floor.
    val carrier = if (dark) lerp(soft, Color.Black, 0.35f) else soft
    val lit = LocalPresenceLook.current.backdrop == PresenceBackdrop.Light
    // On a light backdrop the well is tinted toward the assistant's hue and
    // lit by a glow of it; otherwise it stays clear.
    val floor = if (lit) {
        Brush.linearGradient(listOf(carrier, lerp(carrier, hue, if (dark) 0.12f else 0.16f)))
    } else {
        Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
    }
    // Alpha 0 off a light backdrop makes the radial glow invisible without changing the modifier
    // chain.
    val glow = hue.copy(alpha = if (!lit) 0f else if (dark) 0.2f else 0.22f)

    // The buttons stacked beside the portrait.
    @Composable
    fun Rail(content: (@Composable ColumnScope.() -> Unit)?, over: Boolean, compact: Boolean) {
        if (content == null) return
        Column(
            modifier = if (over) Modifier.alpha(0.5f) else Modifier,
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
            content = content,
        )
    }

    // horizontalAlignment keeps the caption under the portrait's side of the row, since the
    // portrait comes last when buttonsBefore is set.
    Column(
        // Room above for the corner content, which sticks out past the mat.
        modifier.then(if (corner != null) Modifier.padding(top = 14.dp) else Modifier),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = if (buttonsBefore) Alignment.End else Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The bubble only shows while the call is on.
            if (hint != null && buttonsBefore && !ended) {
                PresenceSay(
                    hint,
                    Modifier.padding(top = 0.18f * side),
                )
            }
            // Once the call has ended the rail stays in place but fades to half alpha.
            if (buttonsBefore) Rail(buttons, ended, compact)
            Box(Modifier.size(side).floatingGlass(mat)) {
                Box(
                    Modifier
                        .padding(pad)
                        .fillMaxSize()
                        .clip(well)
                        .background(floor)
                        .background(Brush.radialGradient(listOf(glow, Color.Transparent)))
                        .combinedClickable(
                            onClickLabel = tapLabel,
                            onLongClick = onHold,
                            onClick = onTap,
                        )
                        .semantics {
                            contentDescription = name
                            stateDescription = presence.said()
                        }
                        .drawWithContent {
                            drawContent()
                            // The ended plate is drawn with neither the veil nor the sweep band.
                            if (ended) return@drawWithContent
                            // The static veil over the avatar.
                            val veil = static.value
                            if (veil > 0f) {
                                // At full strength the veil is 0.55 alpha on dark and 0.7 on
                                // light, so the avatar never fully vanishes under it.
                                drawRect(Color.White.copy(alpha = veil * if (dark) 0.55f else 0.7f))
                            }
                            // A faint band sweeping down the portrait while the signal is live.
                            if (motion && (loud || ringing)) {
                                drawRect(
                                    Color.White.copy(alpha = 0.12f * pulse.value),
                                    topLeft = Offset(0f, size.height * sweep.value),
                                    size = Size(size.width, size.height * 0.08f),
                                )
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    if (ended) {
                        Box(
                            Modifier
                                .matchParentSize()
                                .background(Color(0xFF0B1026))
                                .drawWithContent {
                                    // A 2dp flat line across the middle 40% of the plate, at half
                                    // height.
                                    drawLine(
                                        Color.White.copy(alpha = 0.8f),
                                        Offset(size.width * 0.3f, size.height / 2f),
                                        Offset(size.width * 0.7f, size.height / 2f),
                                        strokeWidth = 2.dp.toPx(),
                                    )
                                },
                        )
                    } else {
                        // The avatar is drawn larger than the well and pushed down,
                        // so the well crops it to head and shoulders.
                        Box(
                            Modifier
                                .requiredSize((side - 2 * pad) * 1.24f)
                                .offset(y = (side - 2 * pad) * 0.07f),
                        ) {
                            // Takes the same enlarged size as its box, so it renders at the
                            // cropped scale rather than the well's.
                            PresenceAvatarIn(
                                presence,
                                name,
                                avatar,
                                (side - 2 * pad) * 1.24f,
                                packId,
                                playback,
                                motion,
                                visible,
                                outfit,
                            )
                        }
                    }
                }
                Box(
                    Modifier
                        .matchParentSize()
                        .drawWithContent {
                            drawContent()
                            if (ended) return@drawWithContent
                            // The ring around the well; it flickers with the tick while ringing.
                            val inset = pad.toPx() / 2f
                            drawRoundRect(
                                color = (tokens?.accentSoft ?: scheme.primary)
                                    .copy(alpha = if (ringing) 0.4f + 0.6f * tick.value else 1f),
                                topLeft = Offset(inset, inset),
                                size = Size(size.width - 2 * inset, size.height - 2 * inset),
                                cornerRadius = CornerRadius((radius + pad / 2).toPx()),
                                style = Stroke(width = 1.dp.toPx()),
                            )
                        },
                )
                if (!ended && !ringing) {
                    // Badges scale at 17% of side, clamped to 18–23dp: side 100dp gives 18dp, and
                    // side 140dp gives 23dp.
                    PresenceBadges(presence, (0.17f * side).coerceIn(18.dp, 23.dp), false)
                }
                corner?.let {
                    Box(
                        Modifier
                            .align(if (buttonsBefore) Alignment.TopStart else Alignment.TopEnd)
                            .offset((if (buttonsBefore) -14 else 14).dp, (-14).dp),
                    ) {
                        it()
                    }
                }
            }
            if (!buttonsBefore) Rail(buttons, ended, compact)
            if (hint != null && !buttonsBefore && !ended) {
                PresenceSay(
                    hint,
                    Modifier.padding(top = 0.18f * side),
                )
            }
        }
        if (plate) {
            // The name shows in the caption while ringing even if named is false.
            PortraitCaption(presence, name, named || ringing, ended, ringing, side)
        }
        line?.invoke()
    }
}
