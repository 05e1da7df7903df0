package com.zenmerex.app.ui.games

import com.zenmerex.app.core.achievements.Achievement

/** Что делать после партии: перезапуск, обсудить и к списку игр. */
class EndActions(
    val again: () -> Unit,
    val discuss: (() -> Unit)?,
    val toGames: () -> Unit,
    val achievements: List<Achievement> = emptyList(),
    val onAchievement: (String?) -> Unit = {},
    val unlocked: Unlocked? = null,
)
