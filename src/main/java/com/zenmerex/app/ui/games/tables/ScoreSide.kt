package com.zenmerex.app.ui.games.tables

/**
 * One partnership on the scoreboard. [me] tells whether it is yours.
 * [faceName] is the word the board shows in place of [name]; it defaults
 * to the name.
 */
data class ScoreSide(
    val name: String,
    val pack: String?,
    val human: Boolean,
    val person: String?,
    val me: Boolean,
    val score: Int,
    val faceName: String = name,
)
