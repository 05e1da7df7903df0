/*
 * Draws a deck card's share action as a tappable white icon on a translucent black pill.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** «Поделиться» on a deck card: a dark pill with the share sign, like the rating pill beside it. */
@Composable
internal fun SharePill(modifier: Modifier, onShare: () -> Unit) {
    // The clip comes first, so the fill and ripple are rounded; RoundedCornerShape(50) rounds each
    // end fully. Padding follows clickable, so the tap area is 44 by 32 dp.
    Icon(
        Icons.Outlined.Share, "Поделиться фильмом",
        modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.55f))
            .clickable(role = Role.Button, onClick = onShare).padding(horizontal = 12.dp, vertical = 6.dp).size(20.dp),
        tint = Color.White,
    )
}
