/*
 * Draws a compact card for a table seat, stacking a bold name, an optional gold marker-and-number
 * row and an optional subtitle, all centred horizontally. Every size and font goes through the
 * Stage's d and sp calls, so the width bounds (74 to 150 before conversion), corner radius and
 * text sizes follow that object. The private subtitle helper is called only from SeatPlate, after
 * the name and count rows.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText

// Seat plate: name, optional count badge and optional subtitle on a rounded gradient card.
@Composable
fun SeatPlate(
    s: Stage,
    name: String,
    count: Int?,
    sub: String? = null,
    subColor: Color? = null,
    nameColor: Color = Color.White,
) = Column(
    modifier = Modifier
        .widthIn(min = s.d(74f), max = s.d(150f))
        .shadow(s.d(4f), RoundedCornerShape(s.d(12f)))
        .clip(RoundedCornerShape(s.d(12f)))
        .background(Brush.verticalGradient(listOf(Color(0xFF2B2A30), Color(0xFF17161B))))
        .padding(start = s.d(10f), top = s.d(4f), end = s.d(10f), bottom = s.d(5f)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // The name is kept to one line with an ellipsis, so a long name grows the card only to its
    // maximum width and is then cut off.
    AppText(
        name,
        color = nameColor,
        fontSize = s.sp(13f),
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        lineHeight = s.sp(16f),
    )
    // Only null hides the badge row; a count of zero still shows as " 0".
    if (count != null) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Gold marker at 90% opacity, slightly taller than wide, drawn to the left of the
            // number.
            Box(
                Modifier
                    .size(s.d(9f), s.d(12f))
                    .clip(RoundedCornerShape(s.d(2f)))
                    .background(Color(0xFFF2C14E).copy(alpha = 0.9f)),
            )
            // The leading space in the string is the only gap between marker and number, since the
            // Row adds no spacing.
            AppText(
                " $count",
                color = Color(0xFFF2C14E),
                fontSize = s.sp(12f),
                fontWeight = FontWeight.SemiBold,
                lineHeight = s.sp(15f),
            )
        }
    }
    // A null subColor falls back to the helper's gold, and the 15 line height matches the count
    // row.
    if (sub != null) SeatSub(s, sub, subColor, lineHeight = s.sp(15f))
}

// Single-line subtitle that shrinks its font between 8 and 12 sp to fit.
@Composable
private fun SeatSub(s: Stage, text: String, color: Color? = null, lineHeight: TextUnit = TextUnit.Unspecified) =
    AppText(
        text = text,
        color = color ?: Color(0xFFF2C14E),
        fontSize = s.sp(12f),
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(minFontSize = s.sp(8f), maxFontSize = s.sp(12f), stepSize = 0.25.sp),
        fontWeight = FontWeight.SemiBold,
        lineHeight = lineHeight,
    )
