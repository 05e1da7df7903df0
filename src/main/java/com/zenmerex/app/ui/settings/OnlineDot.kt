/*
 * Draws a bold single-line number and a circular online indicator whose fill comes from
 * onlineColor, which reads the theme's colour providers.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * Shows n as decimal text, overriding headlineMedium to 28sp on 32sp line height, on one line
 * only.
 */
@Composable internal fun Figure(n: Int) = AppText(n.toString(), style = MaterialTheme.typography.headlineMedium.copy(fontSize = 28.sp, lineHeight = 32.sp), fontWeight = FontWeight.Bold, maxLines = 1)

/** Small coloured circle for online state: success colour when online,
 *  outline variant otherwise. */
@Composable
fun OnlineDot(on: Boolean, size: Dp = 8.dp) {
    // Clip precedes background, so the fill is painted as a circle; swapped, it would fill the
    // square.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(onlineColor(on)),
    )
}

/**
 * Must be composable because it reads LocalExtraColors and MaterialTheme.
 */
@Composable
fun onlineColor(on: Boolean): Color =
    if (on) LocalExtraColors.current.success else MaterialTheme.colorScheme.outlineVariant
