package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextBlock

// Capture-free composable lambdas shared by the computers pages.
internal object ComputersPagesSingletons {

    /**
     * Message for an empty computer list, asking the user to install ZenmeRex and sign in with
     * the same account.
     */
    internal val `lambda$1534382084`: @Composable ColumnScope.() -> Unit = {
        TextBlock("Компьютеров пока нет. Поставьте ZenmeRex на компьютер и войдите в тот же аккаунт.")
    }

    /**
     * Message that the computer is no longer in the account.
     */
    internal val `lambda$1803340410`: @Composable ColumnScope.() -> Unit = {
        TextBlock("Компьютер больше не в аккаунте")
    }

    // Intentionally empty content
    internal val `lambda$1923924214`: @Composable () -> Unit = {
    }

    /**
     * Cancel button label.
     */
    internal val `lambda$1164784433`: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    /**
     * Delete-computer button label.
     */
    internal val `lambda$826496883`: @Composable RowScope.() -> Unit = {
        AppText("Удалить компьютер")
    }

    /**
     * Message that no readings exist yet.
     */
    internal val `lambda$987888891`: @Composable ColumnScope.() -> Unit = {
        TextBlock("Показаний пока нет")
    }
}
