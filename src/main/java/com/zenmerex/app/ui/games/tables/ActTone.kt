package com.zenmerex.app.ui.games.tables

/** Тон кнопки действия. */
enum class ActTone {
    /**
     * Any exhaustive when over ActTone needs a branch for each new tone.
     */
    Gold, Tonal, Neutral, Red, Accent, Off,
    Glass,
}
