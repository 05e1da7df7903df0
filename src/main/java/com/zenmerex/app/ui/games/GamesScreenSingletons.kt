package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

/**
 * Each val is one shared lambda instance, reused wherever the screen passes it.
 */
object GamesScreenSingletons {

    /**
     * The RowScope receiver fits row-scoped content slots.
     */
    internal val gotItText: @Composable RowScope.() -> Unit = {
        AppText("Понятно")
    }

    // Row content that draws nothing.
    internal val emptyRow: @Composable RowScope.() -> Unit = { }

    internal val opponentNameLabel: @Composable () -> Unit = {
        AppText("Имя соперника")
    }

    internal val allText: @Composable () -> Unit = {
        AppText("Все")
    }
}
