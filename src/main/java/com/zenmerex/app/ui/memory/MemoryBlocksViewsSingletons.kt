/*
 * Keeps static composable lambdas as single shared values, so callers reuse one instance rather
 * than build a new lambda each time. Those with a RowScope receiver fit row-scoped content slots,
 * and the rest take no receiver.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

object MemoryBlocksViewsSingletons {

    val cancelButtonText: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Отмена")
    }

    /**
     * This is a separate lambda object with the same text as cancelButtonText, so editing one
     * leaves the other unchanged.
     */
    val cancelButtonText_1: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Отмена")
    }

    val commonMemoryText: @Composable (() -> Unit) = {
        AppText(text = "Общая память")
    }

    /**
     * The error colour is read from MaterialTheme during composition, so it follows whichever
     * theme wraps the caller.
     */
    val deleteButtonText: @Composable (RowScope.() -> Unit) = {
        AppText(
            text = "Удалить",
            color = MaterialTheme.colorScheme.error,
        )
    }

    val exampleRepairText: @Composable (() -> Unit) = {
        AppText(text = "Например: ремонт, дача")
    }

    val howItWorksText: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Как это устроено")
    }

    val saveButtonText: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Сохранить")
    }

    val titleFieldHint: @Composable (() -> Unit) = {
        AppText(text = "Название, например «Домашнее»")
    }

    val understoodButtonText: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Понятно")
    }
}
