/*
 * Bundles one theme's fields. title puts the emoji and a space before the name only when the emoji
 * is not empty.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.ui.theme.ThemeChoice
import com.zenmerex.app.ui.theme.ThemeStyle

class ThemeItem(
    val id: String,
    val emoji: String,
    val name: String,
    val choice: ThemeChoice,
    val style: ThemeStyle,
    val own: Boolean,
) {
    val title: String get() = if (emoji.isEmpty()) name else "$emoji $name"
}
