package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient

// Создаёт новую категорию значков либо обновляет у существующей только изменившиеся поля
// (неизменённые передаются как null).
internal suspend fun saveBadgeCategory(
    client: HappierClient,
    category: Premium.Category?,
    words: String,
    colorState: MutableState<String>,
) {
    if (category == null) {
        client.createBadgeCategory(words, colorState.value)
    } else {
        // Fields equal to the stored values go as null, so saving with nothing changed passes two
        // nulls.
        client.updateBadgeCategory(
            category.id,
            words.takeIf { it != category.label },
            colorState.value.takeIf { it != category.color },
        )
    }
}
