package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Holds the labels for the battery prompt's title and buttons as single shared instances. Callers
 * always get the same lambda object, so these slots keep their identity across recompositions.
 */
internal object PeopleBackgroundLinkSingletons {
    private val batteryTextLambda: @Composable RowScope.() -> Unit = {
                AppText(text = "Батарея")
    }

    private val notNowTextLambda: @Composable RowScope.() -> Unit = {
                AppText(text = "Не сейчас")
    }

    private val turnOnTextLambda: @Composable RowScope.() -> Unit = {
                AppText(text = "Включить")
    }

    internal val batteryText: @Composable RowScope.() -> Unit
        get() = batteryTextLambda

    internal val notNowText: @Composable RowScope.() -> Unit
        get() = notNowTextLambda

    internal val turnOnText: @Composable RowScope.() -> Unit
        get() = turnOnTextLambda
}
