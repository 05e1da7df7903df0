/*
 * A plain holder that pairs a title, an icon and a pair of colors with a Space value, and has no
 * behaviour.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.ui.shell.Space
import kotlin.Pair

class MiniApp(
    val title: String,
    val icon: ImageVector,
    val colors: Pair<Color, Color>,
    val space: Space,
)
