package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.RowDivider

/**
 * Кэш stateless composable-лямбд экрана памяти: метка «скоро» и список будущих разделов
 * [COMING] с разделителями между строками.
 */
internal object MemoryScreenSingletons {
    val soonLabel: @Composable () -> Unit = { AppText("скоро", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    /**
     * A divider goes only between rows, never before the first; every row reuses the same "скоро"
     * trailing label lambda.
     */
    val comingRows: @Composable ColumnScope.() -> Unit = { COMING.forEachIndexed { i, x -> if (i > 0) RowDivider(true); ItemRow(x.title, x.text, x.icon, trailing = soonLabel) } }
}
