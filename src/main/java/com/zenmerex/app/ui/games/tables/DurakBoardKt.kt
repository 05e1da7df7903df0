package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Seat of a player who is offline: a dark disc with an offline badge and an
 * "offline" pill below it. When [onTap] is given, the seat can be tapped to
 * choose what to do with it.
 */
@Composable
private fun AwaySeat(
    scope: BoxScope,
    stage: Stage,
    face: Offset,
    size: Float,
    onTap: (() -> Unit)? = null,
    name: String = "",
) {
    // Translucent dark disc slightly larger than the seat.
    val ring = size + 6f
    // Without onTap the disc is neither clickable nor given the "$name не в сети" description.
    val tap = if (onTap != null) {
        Modifier.clickable(onClickLabel = "Что делать с местом", onClick = onTap)
            .semantics { contentDescription = "$name не в сети" }
    } else Modifier
    // Drawn first so the badge and pill paint over it.
    Box(modifier = with(scope) {
        Modifier.around(stage, face.x, face.y, ring, ring)
            .clip(CircleShape)
            .background(Color(0xFF101014).copy(alpha = 0.62f))
            .then(tap)
    })
    // Offline badge near the seat's top-right edge.
    val medal = size / 2f
    Box(
        modifier = with(scope) {
            // With size 60, medal is 30, so the 29-wide badge is offset +26 in x and -24 in y from
            // the seat, whatever the seat size.
            Modifier.around(stage, face.x + medal - 4f, face.y - medal + 6f, 29f, 29f)
                .clip(CircleShape)
                .background(Color(0xFF17161B))
                .padding(stage.d(2.5f))
                .clip(CircleShape)
                .background(Color(0xFF6E6D7C))
        },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Outlined.CloudOff, null, Modifier.size(stage.d(15f)), tint = Color.White)
    }
    // The pill is 120 wide and starts 60 left of the seat so it centres under it; maxOf keeps its
    // left edge at least 4 in, so with face.x = 30 it starts at 4 and sits right of centre.
    Box(modifier = with(scope) { Modifier.at(stage, maxOf(4f, face.x - 60f), face.y + medal + 40f).width(stage.d(120f)) }, contentAlignment = Alignment.Center) {
        StatusPill(stage, "не в сети", Icons.Outlined.CloudOff, tint = Color.White.copy(alpha = 0.80f))
    }
}

private fun setDurakBoardNames(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setBoutGoneLast(state: MutableState<BoutGoneLast>, last: BoutGoneLast) {
    state.value = last
}

private fun setBoutGoneGone(state: MutableState<BoutGoneGone>, gone: BoutGoneGone) {
    state.value = gone
}
