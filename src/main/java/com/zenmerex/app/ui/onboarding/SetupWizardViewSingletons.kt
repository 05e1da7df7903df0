package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

/**
 * Shared composable lambdas for the setup wizard's buttons.
 */
internal object SetupWizardViewSingletons {
    internal val installSelectedLabel: @Composable RowScope.() -> Unit =
        {
            AppText("Установить выбранное")
        }

    /**
     * Emits nothing, for slots that require a lambda but show no content.
     */
    internal val emptyContent: @Composable () -> Unit =
        {
        }

    internal val openJournalLabel: @Composable RowScope.() -> Unit =
        {
            AppText("Открыть журнал")
        }

    /**
     * Identical to openJournalLabel but a separate instance, so both must be edited together.
     */
    internal val openJournalLabelAlt: @Composable RowScope.() -> Unit =
        {
            AppText("Открыть журнал")
        }

    internal val phoneConnectedLabel: @Composable RowScope.() -> Unit =
        {
            AppText("Телефон уже подключён")
        }

    internal val skipLabel: @Composable RowScope.() -> Unit =
        {
            AppText("Пропустить")
        }
}
