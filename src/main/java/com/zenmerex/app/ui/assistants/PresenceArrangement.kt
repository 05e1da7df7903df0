/*
 * Renders an assistant's presence in one of four templates chosen by PresenceLayout: Face, Radio,
 * Comm or Pill. Each branch places a face, the caller's controls and the optional corner and line
 * slots in its own way. Face and Radio put the controls in a rail on one side of the face, Comm
 * hands everything to CommPortrait, and Pill nests the controls in a status pill's dial. Several
 * parameters reach only some branches: noise and ringing reach only Comm, and beside reaches only
 * Face.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.floatingGlass

/**
 * The body is a when expression, so it must be exhaustive, and a new PresenceLayout value needs
 * its own branch here. The packId default asks AssistantAvatars.floatingPack with avatar in both
 * arguments and falls back to null when no pack is returned.
 */
@Composable
fun PresenceArrangement(
    /** The screen's layout template. */
    layout: PresenceLayout,
    presence: Presence,
    name: String,
    /** The avatar; the default [packId] probes its floating pack. */
    avatar: String?,
    onTap: () -> Unit,
    onHold: () -> Unit,
    tapLabel: String,
    holdLabel: String,
    faceLabel: String,
    modifier: Modifier = Modifier,
    /** Pill only: stack the buttons vertically. */
    vertical: Boolean = false,
    /** Comm: compact size, without the controls panel. */
    small: Boolean = false,
    /** The floating pack id the face uses. */
    packId: String? = AssistantAvatars.floatingPack(avatar, avatar)?.id,
    playback: AvatarPlayback? = null,
    motion: Boolean = true,
    visible: Boolean = true,
    /** The outfit, passed through to the face. */
    outfit: Outfit = Outfit.None,
    /** Comm: the face size. */
    commSide: Dp = commFaceSide(),
    /** Radio: prefix the hint with [name]; also passed to the comm portrait. */
    named: Boolean = false,
    /** Face: extra content in a glass circle beside the face. */
    beside: (@Composable () -> Unit)? = null,
    hold: PresenceHold? = null,
    noise: Boolean = true,
    ringing: Boolean = false,
    /** Move the call buttons before the face in reading order. */
    buttonsBefore: Boolean = false,
    /** One area at the face's corner. */
    corner: (@Composable () -> Unit)? = null,
    /** A strip under the whole arrangement. */
    line: (@Composable () -> Unit)? = null,
    /** Comm: the hint passed to the portrait. */
    hint: String? = null,
    withButtons: Boolean = true,
    /** Radio: show what was said instead of the radio hint. */
    calling: Boolean = false,
    /** The call buttons; each layout places them itself. */
    controls: @Composable () -> Unit,
) = when (layout) {

    // With buttonsBefore set, the face row and the line strip align to the end edge; otherwise
    // they align to the start.
    PresenceLayout.Face -> Column(
        modifier, verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = if (buttonsBefore) Alignment.End else Alignment.Start,
    ) {
        // The rail is emitted either before the face or after it, never both, so it appears
        // exactly once whichever way buttonsBefore is set.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (buttonsBefore) PresenceArrangementRail(withButtons, presence, controls)
            // The flag is true only when the rail follows the face.
            PresenceArrangementAtCorner(corner, !buttonsBefore) {
                // When playback is null, a remembered AvatarPlayback is used, so the face keeps
                // one instance across recompositions. Radio and Pill pass the nullable value
                // through unchanged instead. This branch does not pass packId, motion or visible.
                PresenceArrangementFace(hold, tapLabel, onTap, holdLabel, onHold, faceLabel, presence, name, avatar,
                    playback ?: remember { AvatarPlayback() }, true, false, hint, outfit, 72.dp, 66.dp)
            }
            if (!buttonsBefore) PresenceArrangementRail(withButtons, presence, controls)
            // beside is used only in this layout. It sits after the rail, inside a circular glass
            // surface.
            beside?.let { content ->
                Box(Modifier.floatingGlass(shape = CircleShape, elevation = 6.dp)) { content() }
            }
        }
        // The line strip comes last, under the whole row.
        line?.invoke()
    }

    // Radio centres its children, and a hint chip sits below the face row.
    PresenceLayout.Radio -> Column(
        modifier, verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (buttonsBefore) PresenceArrangementRail(withButtons, presence, controls)
            PresenceArrangementAtCorner(corner, !buttonsBefore) {
            // motion feeds grained, and holdProgress reads 0 when there is no hold.
            RadioFace(
                state = presence, onTap = onTap, onHold = onHold,
                avatarKey = avatar, playback = playback, grained = motion, visible = visible,
                tapLabel = tapLabel, holdLabel = holdLabel,
                contentDescription = faceLabel, packId = packId, outfit = outfit,
                holdProgress = hold?.progress ?: 0f,
            )
            }
            if (!buttonsBefore) PresenceArrangementRail(withButtons, presence, controls)
        }
        // A glass chip pairs a mic icon with the one-line label built below.
        Row(
            modifier = Modifier.floatingGlass(
                shape = RoundedCornerShape(16.dp), elevation = 6.dp,
            ).padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                Icons.Outlined.Mic, null, Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // With named set and calling false, the label is name, then " · ", then
            // presence.radioHint(). With calling set, presence.said() replaces the hint.
            val label = (if (named) "$name · " else "") +
                (if (calling) presence.said() else presence.radioHint())
            // maxLines = 1 keeps the chip a single line high however long the label is.
            AppText(
                label, color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.sp, lineHeight = 16.sp, maxLines = 1,
            )
        }
        // As in Face, the line strip follows everything else.
        line?.invoke()
    }

    // Arguments are positional, so their order must match CommPortrait. When small is set, the
    // size becomes 64.dp, the flag after visible becomes false and the controls are null. For
    // example, small = false keeps commSide (by default commFaceSide()) and wraps controls in a
    // lambda.
    PresenceLayout.Comm -> CommPortrait(
        presence, name, avatar,
        commSide.takeUnless { small } ?: 64.dp,
        onTap, onHold, modifier, tapLabel, motion,
        packId, playback, visible,
        !small, named, outfit, noise, ringing,
        buttonsBefore, corner, line, hint,
        if (small) null else ({ controls() }),
    )

    // Column alignment follows buttonsBefore here too.
    PresenceLayout.Pill -> {
        // Unit buttons at 40dp, content colored onSurface.
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = if (buttonsBefore) Alignment.End else Alignment.Start) {
            // The 40.dp unit button size and the onSurface content colour reach everything inside,
            // including the hero and the controls, but not the line strip emitted after this
            // block.
            CompositionLocalProvider(
                LocalUnitButton provides 40.dp,
                LocalContentColor provides MaterialTheme.colorScheme.onSurface,
            ) {
                // The flag is false only for a vertical pill whose buttons come after the face.
                PresenceArrangementAtCorner(corner, !vertical || buttonsBefore) {
                // The dial ignores its argument. In vertical mode the controls are stacked in a
                // centred column; otherwise they are emitted as given. horizontal is simply the
                // inverse of vertical.
                PresenceStatusPill(
                    state = presence, onTap = onTap, onHold = onHold,
                    hero = @Composable {
                        // The hero has a fixed size of 96.dp, and hold progress defaults to 0 as
                        // in Radio.
                        PresenceHero(
                            state = presence, onTap = onTap, onHold = onHold,
                            avatarKey = avatar, playback = playback, grained = motion,
                            visible = visible, size = 96.dp,
                            tapLabel = tapLabel, holdLabel = holdLabel,
                            contentDescription = faceLabel, packId = packId,
                            outfit = outfit,
                            holdProgress = hold?.progress ?: 0f,
                        )
                    },
                    dial = { _ ->
                        if (vertical) Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) { controls() } else controls()
                    },
                    trailing = null, horizontal = !vertical,
                )
                }
            }
            // The line sits outside the CompositionLocalProvider, so it keeps the surrounding
            // content colour.
            line?.invoke()
        }
    }
}
