/*
 * Pairs each lobby seat status with a fixed colour and an optional rounded Material icon; Waiting
 * alone has no icon, so code drawing a mark must handle a null icon.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * What stands beside a seat in the lobby: a colour and, when there is one,
 * an icon.
 */
enum class SeatMark(val color: Color, val icon: ImageVector?) {
    Waiting(Color.White, null),
    Seated(Color(0xFF2FB463), Icons.Rounded.Check),
    Declined(Color(0xFFE5484D), Icons.Rounded.Close),
    /**
     * NoAnswer and Gone share one colour value, so only their icons tell them apart.
     */
    NoAnswer(Color(0xFF6B6F76), Icons.Rounded.Schedule),
    Gone(Color(0xFF6B6F76), Icons.AutoMirrored.Rounded.Logout),
    Failed(Color(0xFFF08A24), Icons.Rounded.Refresh),
    Host(Color(0xFFF2C14E), Icons.Rounded.WorkspacePremium),
}
