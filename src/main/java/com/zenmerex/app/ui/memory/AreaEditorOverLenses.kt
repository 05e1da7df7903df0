/*
 * Two composables for editing a memory block. AreaEditor keeps all of its state locally: the user
 * picks a lens, ticks islands from that lens in areas.lenses, and then appends the ticked ones as
 * a single lens part to the parts list. The revealed flag disables every control at once. Readers
 * owns no state; it shows one switch per assistant and reports each change through onToggle.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.sideways

/**
 * remember has no key here, so parts is seeded from parsePartsOf(areas) only once; a new areas
 * object does not reset it.
 */
@Composable
private fun AreaEditor(
    areas: MemoryBlocks.Areas,
    titleOf: (String) -> String,
) {
    // Chips follow the enum's declaration order.
    val ids = MemoryBlocks.Lens.entries.map { it.id }
    var lens by remember { mutableStateOf(MemoryBlocks.Lens.HABITS.id) }
    // Holds island ids for the current lens only, because it is cleared on a lens switch and after
    // each add.
    var picked by remember { mutableStateOf(setOf<String>()) }
    var revealed by remember { mutableStateOf(false) }
    var parts by remember { mutableStateOf(MemoryBlocks.parsePartsOf(areas)) }

    // previewWords returns a function; titleOf turns each word into the text shown in the row
    // title.
    fun islandWords(island: MemoryBlocks.Island): String =
        MemoryBlocks.previewWords { word -> titleOf(word) }(island)

    Group {
        // Lens chips; switching the lens drops the islands picked so far.
        Row(
            modifier = Modifier
                .sideways(rememberScrollState())
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ids.forEach { id ->
                AppChip(
                    selected = id == lens,
                    onClick = {
                        if (id != lens) {
                            lens = id
                            picked = emptySet()
                        }
                    },
                    { AppText(MemoryBlocks.lensTitle(id)) },
                    enabled = !revealed,
                )
            }
        }
        // A lens with no entry in the map gives an empty list, so no island rows are drawn.
        val island = areas.lenses.get(lens).orEmpty()
        island.forEach { isl ->
            RowDivider(true)
            // The summary is the island's size followed by the plural form that ruPlural picks
            // from the three given.
            SwitchRow(
                title = islandWords(isl),
                summary = "${isl.size} ${ruPlural(isl.size, "воспоминание", "воспоминания", "воспоминаний")}",
                checked = picked.contains(isl.id),
                enabled = !revealed,
                onChange = { on ->
                    picked = if (on) picked + isl.id else picked - isl.id
                },
            )
        }
        // The add row is shown only while at least one island is ticked.
        if (picked.isNotEmpty()) {
            ActionRow(
                "Добавить островки: ${picked.size}",
                Icons.Outlined.Add,
                enabled = !revealed,
            ) {
                // All picks become one part: ticking islands a and b appends a single
                // Part.Lens([a, b], lens), not two parts.
                parts = parts + MemoryBlocks.Part.Lens(picked.toList(), lens)
                // Clearing the picks hides the add row until new islands are ticked.
                picked = emptySet()
            }
        }
    }
}

/** По свитчу на ассистента: читает ли он блок. Ассистенты без ключа аватара пропускаются. */
@Composable
private fun Readers(
    active: List<Assistants.Assistant>,
    avatars: Set<String>,
    enabled: Boolean,
    onToggle: (String, Boolean) -> Unit,
) = active.forEachIndexed { index, assistant ->
    if (index > 0) RowDivider(true)
    // This return exits only the current iteration; the divider for this index has already been
    // drawn.
    val avatar = Assistants.avatarKey(assistant.session) ?: return@forEachIndexed
    // The callback passes the avatar key, not the assistant, so the caller must update avatars for
    // the switch to change.
    SwitchRow(
        title = assistant.name,
        summary = if (avatar in avatars) "читает" else "не читает",
        checked = avatar in avatars,
        enabled = enabled,
        onChange = { on -> onToggle(avatar, on) },
    )
}
