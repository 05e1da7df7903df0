/*
 * Composables for the memory screen. A card for one memory block offers four kinds of actions:
 * open the block on the map by its key, rename it through the sync client, or set the caller-owned
 * detail state. Setting the detail state to the block and a tag string ("readers", "sees" or
 * "areas") chooses which detail view follows. A separate hint text varies with the number of
 * blocks.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.EditValueRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider

// Card for one shared memory block: open on the map, rename, readers,
// what each one sees and the user's own areas.
@Composable
private fun ColumnScope.memoryBlockCard(
    block: MemoryBlocks.Block,
    onOpen: (String) -> Unit,
    client: HappierClient?,
    readers: List<*>,
    sees: List<*>,
    version: MutableIntState,
    detail: MutableState<Pair<MemoryBlocks.Block, String>?>,
) {
    // Pairs the raw entity count with whatever word Connectome3d.engrams returns for that same
    // count.
    val entityCount = "${block.entities} ${Connectome3d.engrams(block.entities)}"
    NavRow("Открыть на карте", entityCount, Icons.Outlined.Hub) { onOpen(block.key) }
    RowDivider(true)
    // The version counter is incremented even when client is null, so the rename call is skipped
    // while the counter still changes.
    EditValueRow(
        label = "Название",
        value = block.title,
        onSave = { v ->
            client?.renameMemoryBlock(block.key, v)
            version.intValue++
        },
        icon = Icons.Outlined.Edit,
        validate = { v ->
            when {
                // Returning a message blocks the save, and null accepts the value. Blank input is
                // caught first, so whitespace-only text gets the naming message. An 81-character
                // title gets the length message.
                v.isBlank() -> "Назовите общую память"
                v.length > 80 -> "Не длиннее 80 знаков"
                else -> null
            }
        },
    )

    // Hidden when there are no readers. The value reads as sees.size out of readers.size, for
    // example "3 из 5".
    if (readers.isNotEmpty()) {
        RowDivider(true)
        NavRow(
            "Кто читает", icon = Icons.Outlined.Groups, value = "${sees.size} из ${readers.size}",
        ) { detail.value = block to "readers" }
    }
    if (sees.isNotEmpty()) {
        RowDivider(true)
        NavRow(
            "Что видит каждый", icon = Icons.Outlined.Visibility, value = "${sees.size}",
        ) { detail.value = block to "sees" }
    }
    RowDivider(true)
    val own = block.own
    // Each area name gets its first character uppercased and the names are joined by commas, so
    // "home" and "work" give "Home, Work". An empty list shows "Нет".
    val areasSub = own.takeIf { it.isNotEmpty() }
        ?.joinToString(", ") { a -> a.name.replaceFirstChar { it.uppercase() } } ?: "Нет"
    NavRow("Ваши области", icon = Icons.Outlined.Category, value = areasSub) { detail.value = block to "areas" }
}

/**
 * A count above 1 adds a closing sentence about per-computer collections. A count of 0 or 1 shows
 * only the shorter text.
 */
@Composable
private fun memoryBlocksHint(count: Int) {
    AppText(
        if (count > 1)
            "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте. У каждого компьютера свой: в него сводится то, что знают ассистенты этого компьютера."
        else
            "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте.",
    )
}
