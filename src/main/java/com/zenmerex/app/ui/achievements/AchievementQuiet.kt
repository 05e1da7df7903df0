package com.zenmerex.app.ui.achievements

import kotlinx.coroutines.flow.MutableStateFlow

/** Refs whose discoveries are not shown as a toast. */
object AchievementQuiet {
    /**
     * Read as each list arrives, so a change never affects a toast already shown.
     */
    val refs = MutableStateFlow<Set<String>>(emptySet())
}
