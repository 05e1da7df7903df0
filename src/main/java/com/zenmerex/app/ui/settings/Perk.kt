/*
 * Carries one perk's title, icon and hue; ready defaults to false.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.ui.common.Hue

data class Perk(
    val title: String,
    val icon: ImageVector,
    val hue: Hue,
    val ready: Boolean = false,
)
