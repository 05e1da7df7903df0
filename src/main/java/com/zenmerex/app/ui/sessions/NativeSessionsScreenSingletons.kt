package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Each lambda is built once and shared, so recompositions reuse the same content instance instead
 * of allocating a new one.
 */
internal object NativeSessionsScreenSingletons {

    /**
     * The RowScope receiver lets this fill Row-scoped slots such as button content.
     */
    val showMoreLambda: @Composable RowScope.() -> Unit =
        { AppText("Показать ещё") }

    val checkAgainLambda: @Composable RowScope.() -> Unit =
        { AppText("Проверить снова") }

    val chatWorksInWindowLambda: @Composable () -> Unit =
        { AppText("Чат работает в окне команд") }

    val toContinueLambda: @Composable () -> Unit =
        {
            AppText(
                "Чтобы продолжить её в ZenmeRex, процесс в окне команд будет остановлен. " +
                    "Несохранённый ввод в окне команд пропадёт.",
            )
        }

    val stopAndContinueHereLambda: @Composable RowScope.() -> Unit =
        { AppText("Остановить и продолжить здесь") }

    val cancelLambda: @Composable RowScope.() -> Unit =
        { AppText("Отмена") }

}
