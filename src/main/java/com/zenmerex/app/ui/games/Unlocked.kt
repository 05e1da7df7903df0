package com.zenmerex.app.ui.games

/**
 * Открытый набор. [worn] — надет ли он сейчас, [onWear] — надеть его.
 */
class Unlocked(
    val title: String,
    val set: String,
    val draughts: Boolean,
    val worn: Boolean,
    val onWear: () -> Unit,
)
