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
    internal val `lambda$-2057486393`: @Composable RowScope.() -> Unit = {
        AppText("Понятно")
    }

    // Row content that draws nothing.
    internal val `lambda$551275141`: @Composable RowScope.() -> Unit = { }

    internal val `lambda$486102685`: @Composable () -> Unit = {
        AppText("Имя соперника")
    }

    internal val `lambda$1230915860`: @Composable () -> Unit = {
        AppText("Все")
    }
}
