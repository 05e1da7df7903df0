package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence

/**
 * The presence face: a round tap (and, without a [hold], long-press) target laid over the
 * [PresenceFace], in a box slightly larger than [side].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PresenceArrangementFace(
    hold: PresenceHold?,
    clickLabel: String?,
    onClick: () -> Unit,
    longClickLabel: String?,
    onLongClick: () -> Unit,
    description: String,
    presence: Presence,
    name: String,
    status: String?,
    playback: AvatarPlayback,
    chrome: Boolean,
    listening: Boolean,
    message: String?,
    outfit: Outfit,
    side: Dp,
    face: Dp,
) {
    // The box is 2dp wider than side so the round touch target slightly exceeds the face; at side
    // 72 it spans 74dp.
    Box(Modifier.size(side + 2.dp), contentAlignment = Alignment.Center) {
        // This target is drawn first, so PresenceFace paints over it. Clipping comes before the
        // clickable so its ripple stays inside the circle.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(CircleShape)
                .presenceHold(hold)
                .then(
                    // With a hold in place the face only takes taps.
                    if (hold != null) Modifier.combinedClickable(onClickLabel = clickLabel, onClick = onClick)
                    else Modifier.combinedClickable(
                        onClickLabel = clickLabel,
                        onLongClickLabel = longClickLabel,
                        onLongClick = onLongClick,
                        onClick = onClick,
                    )
                )
                .semantics {
                    contentDescription = description
                },
        )
        // The face is laid out at side, with its round part at the smaller face size.
        PresenceFace(presence, name, status, side, face = face,
            playback = playback, badges = chrome, outfit = outfit)
    }
}

/** The down-rail rung: shows [content] on the unit rail when the arrangement uses it. */
@Composable
internal fun PresenceArrangementRail(
    downRail: Boolean,
    presence: Presence,
    content: @Composable () -> Unit,
) {
    // Ended presences don't get a rail rung.
    if (downRail && presence.activity != Presence.Activity.Ended) {
        UnitRail(false) { content() }
    }
}

/** Places [start] over the top corner of [body]; without [start] the body stands alone. */
@Composable
internal fun PresenceArrangementAtCorner(
    start: (@Composable () -> Unit)?,
    leanRight: Boolean,
    body: @Composable () -> Unit,
) {
    if (start == null) {
        body()
        return
    }
    // The 14dp top padding matches the corner item's 14dp lift, so the raised item stays inside
    // this box's bounds.
    Box(Modifier.padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
        body()
        // With leanRight the item sits at the top start corner and moves 10dp left. Otherwise it
        // sits at the top end corner and moves 10dp right, so it overhangs the body by 10dp either
        // way.
        val offset = if (leanRight) (-10).dp else 10.dp
        Box(
            Modifier
                .align(if (leanRight) Alignment.TopStart else Alignment.TopEnd)
                .offset(x = offset, y = (-14).dp),
        ) { start() }
    }
}

/** The face inside its round frame, at the round arrangement's sizes. */
@Composable
private fun PresenceArrangementContent(
    presence: Presence,
    hold: PresenceHold?,
    clickLabel: String?,
    onClick: () -> Unit,
    longClickLabel: String?,
    onLongClick: () -> Unit,
    description: String,
    name: String,
    status: String?,
    playback: AvatarPlayback,
    chrome: Boolean,
    listening: Boolean,
    message: String?,
    outfit: Outfit,
) {
    RoundFrame(presence) {
        // The face is 72dp with a 66dp round part, giving a 74dp touch target.
        PresenceArrangementFace(hold, clickLabel, onClick, longClickLabel, onLongClick, description, presence,
            name, status, playback, chrome, listening, message, outfit, 72.dp, 66.dp)
    }
}

/** The comm portrait's body: the given content as is. */
@Composable
private fun ColumnScope.CommPortraitBody(
    content: @Composable () -> Unit,
) {
    content()
}
