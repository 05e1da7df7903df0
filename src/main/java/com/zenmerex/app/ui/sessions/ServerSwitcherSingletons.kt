/*
 * Keeps the ServerSwitcher label lambdas as object properties, so each recomposition reuses the
 * same instances. The save and cancel lambdas take a RowScope receiver, as button content does.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Подписи заголовка и кнопок для ServerSwitcher.
 */
internal object ServerSwitcherSingletons {

    val saveLabel: @Composable RowScope.() -> Unit = {
        AppText("Сохранить")
    }

    val serverNameLabel: @Composable () -> Unit = {
        AppText("Название сервера")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }
}
