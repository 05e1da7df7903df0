package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.assistants.AssistantMemoryOverview
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ItemRow

/**
 * Общие composable-лямбды MemoryOverviewSheet: строки списков, строка
 * импорта и тексты кнопок.
 */
internal object MemoryOverviewSheetSingletons {

    // 593960686
    val lambda593960686 = @Composable { item: String -> ItemRow(item.removePrefix("- ")) }

    // 1228259695
    val lambda1228259695 = @Composable { item: String -> ItemRow(item.removePrefix("- ")) }

    // 1882585861
    val lambda1882585861 = @Composable { i: AssistantMemoryOverview.Import ->
            ItemRow(i.source, "разговоров ${i.conversations} · " + if (i.enabled) "в поиске" else "не в поиске")
        }

    // 1941317337
    val lambda1941317337: @Composable (RowScope.() -> Unit) = { AppText("Закрыть") }

    // -2058371406
    val lambdaNeg2058371406: @Composable (RowScope.() -> Unit) = { AppText("Назад") }

    // -853626203
    val lambdaNeg853626203: @Composable (RowScope.() -> Unit) = { AppText("Сохранить") }

}
