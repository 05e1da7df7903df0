/*
 * A plain holder for a title, an icon, a pair of colors and a text, with no Space attached.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.Pair

class SoonApp(
    val title: String,
    val icon: ImageVector,
    val colors: Pair<Color, Color>,
    val text: String,
)
