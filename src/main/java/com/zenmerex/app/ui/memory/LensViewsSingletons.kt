/*
 * Keeps static composable lambdas as single shared values: two label lambdas and an icon lambda
 * with no receiver, plus a label lambda with a RowScope receiver that fits row-scoped content
 * slots.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

object LensViewsSingletons {

    val cancelTextButton: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Отмена")
    }

    val collectButtonText: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Собрать островки")
    }

    /**
     * contentDescription gives accessibility services a spoken label for this icon, which shows no
     * text.
     */
    val closeIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Close, contentDescription = "Снять выбор")
    }

    val exampleText: @Composable (() -> Unit) = {
        AppText(text = "Например: домашнее, всё про железо")
    }

}
