/*
 * Draws small table pieces in Compose: a number badge, a fan of card backs, an empty card outline
 * and a text label on a dark translucent backdrop. Each takes a Stage along with its sizes. The
 * card-shaped pieces use a height of 1.4 times their width.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.common.AppText
import kotlin.math.abs

@Composable
fun CountBadge(s: Stage, count: Int, bg: Color, fg: Color, h: Float = 22f, modifier: Modifier = Modifier) {
    val text = count.toString()
    // Width grows with the digit count but never drops below the height: count 5 gives 18, so the
    // width stays 22 (a circle); count 123 gives 34, a pill.
    val w = maxOf(h, text.length * 8f + 10f)
    // A corner radius of half the height rounds both ends fully.
    val shape = RoundedCornerShape(s.d(h / 2))
    Box(
        modifier = modifier
            .size(width = s.d(w), height = s.d(h))
            .shadow(s.d(3f), shape)
            .clip(shape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // Badges taller than 24 use the larger font.
        AppText(text, color = fg, fontSize = s.sp(if (h > 24f) 13f else 12f), fontWeight = FontWeight.ExtraBold)
    }
}


/** Fans up to six card backs around (x, y), tilted by [angle] degrees and spaced by [spread]. */
@Composable
fun BoxScope.BackFan(s: Stage, x: Float, y: Float, w: Float, count: Int,
                     deck: DeckArt, angle: Float = 0f, spread: Float = 7f) {
    // Counts above six still draw six cards, and zero or negative counts draw none.
    val shown = count.coerceIn(0, 6)
    val rad = 3.1415927f * angle / 180f
    val sn = kotlin.math.sin(rad)
    val cs = kotlin.math.cos(rad)
    repeat(shown) { i ->
        val fan = i - (shown - 1) / 2f
        // Offsets follow the tilt direction, so the cards spread along the rotated axis.
        val dx = cs * fan * spread
        val dy = sn * fan * spread
        // Outer cards sit 1.2 lower per step from the centre and turn a further 6 degrees per
        // step, which forms an arc.
        TableCard(
            CardFace.Back(deck), s.d(w),
            Modifier.around(s, x + dx, dy + y + abs(fan) * 1.2f, w, 1.4f * w)
                .graphicsLayer { rotationZ = angle + fan * 6f },
        )
    }
}


@Composable
fun EmptySlot(s: Stage, x: Float, y: Float, w: Float) {
    // Uses the same 1.4 aspect as the cards in BackFan, so the outline matches a card.
    val shape = RoundedCornerShape(s.d(0.1f * w))
    Box(
        modifier = Modifier.at(s, x, y)
            .size(width = s.d(w), height = s.d(1.4f * w))
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.04f))
            .border(s.d(1.5f), Color.White.copy(alpha = 0.08f), shape),
    )
}


@Composable
fun FeltChip(s: Stage, text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(s.d(13f)))
            .background(Color.Black.copy(alpha = 0.42f))
            .padding(horizontal = s.d(10f), vertical = s.d(4f)),
    ) {
        // maxLines of 1 keeps the chip a single line tall.
        AppText(text, color = Color.White, fontSize = s.sp(13f), fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
