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
    internal val noComputersBlock: @Composable ColumnScope.() -> Unit = {
        TextBlock("Компьютеров пока нет. Поставьте ZenmeRex на компьютер и войдите в тот же аккаунт.")
    }

    /**
     * Message that the computer is no longer in the account.
     */
    internal val computerRemovedBlock: @Composable ColumnScope.() -> Unit = {
        TextBlock("Компьютер больше не в аккаунте")
    }

    // Intentionally empty content
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * Cancel button label.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    /**
     * Delete-computer button label.
     */
    internal val removeComputerText: @Composable RowScope.() -> Unit = {
        AppText("Удалить компьютер")
    }

    /**
     * Message that no readings exist yet.
     */
    internal val noReadingsBlock: @Composable ColumnScope.() -> Unit = {
        TextBlock("Показаний пока нет")
    }
}
