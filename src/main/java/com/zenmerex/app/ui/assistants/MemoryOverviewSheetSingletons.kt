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
    val itemRow = @Composable { item: String -> ItemRow(item.removePrefix("- ")) }

    // 1228259695
    val itemRowCopy = @Composable { item: String -> ItemRow(item.removePrefix("- ")) }

    // 1882585861
    val importRow = @Composable { i: AssistantMemoryOverview.Import ->
            ItemRow(i.source, "разговоров ${i.conversations} · " + if (i.enabled) "в поиске" else "не в поиске")
        }

    // 1941317337
    val closeText: @Composable (RowScope.() -> Unit) = { AppText("Закрыть") }

    // -2058371406
    val backText: @Composable (RowScope.() -> Unit) = { AppText("Назад") }

    // -853626203
    val saveText: @Composable (RowScope.() -> Unit) = { AppText("Сохранить") }

}
