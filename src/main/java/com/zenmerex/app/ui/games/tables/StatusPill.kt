/*
 * Draws a one-line status chip, an icon and bold text side by side on a rounded, semi-transparent
 * black row. Every size, gap and font size is passed through the given Stage, so the chip scales
 * with the rest of the felt.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.common.AppText

/** A seat's state under its face on the felt ("не в сети", "не играет"): a sign and a word on a dark pill, like [FeltChip]. */
@Composable
fun StatusPill(s: Stage, text: String, icon: ImageVector, modifier: Modifier = Modifier, tint: Color = Color.White) {
    // Clipping comes before the background, so the 42% black fill follows the rounded corners. The
    // padding is applied last, inside the fill.
    Row(
        modifier.clip(RoundedCornerShape(s.d(13f))).background(Color.Black.copy(alpha = 0.42f))
            .padding(horizontal = s.d(10f), vertical = s.d(4f)),
        horizontalArrangement = Arrangement.spacedBy(s.d(5f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so screen readers read only the text beside it. The
        // icon and the text share one tint.
        Icon(icon, null, Modifier.size(s.d(14f)), tint = tint)
        // With maxLines = 1 the pill stays one row high instead of wrapping long text.
        AppText(text, color = tint, fontSize = s.sp(12f), fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
