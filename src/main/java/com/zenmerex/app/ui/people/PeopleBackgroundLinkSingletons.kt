package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Holds the labels for the battery prompt's title and buttons as single shared instances. Callers
 * always get the same lambda object, so these slots keep their identity across recompositions.
 */
internal object PeopleBackgroundLinkSingletons {
    private val lambda_590843782: @Composable RowScope.() -> Unit = {
                AppText(text = "Батарея")
    }

    private val lambda_182198169: @Composable RowScope.() -> Unit = {
                AppText(text = "Не сейчас")
    }

    private val lambda_501138641: @Composable RowScope.() -> Unit = {
                AppText(text = "Включить")
    }

    internal val getLambda_590843782: @Composable RowScope.() -> Unit
        get() = lambda_590843782

    internal val getLambda_182198169: @Composable RowScope.() -> Unit
        get() = lambda_182198169

    internal val getLambda_501138641: @Composable RowScope.() -> Unit
        get() = lambda_501138641
}
