/*
 * Builds the body of a sheet for sending one connectome entity to shared memory: a header, a
 * scrollable middle, and a cancel/send row. The middle shows what will be sent, the target block,
 * the readers, warnings and any error. The caller owns all state through the MutableState holders
 * passed in. This code reads them and writes the user's choices back, then hands everything to
 * shareSheetSend when the user sends. Picking a block clears the reader selection to null, which
 * means the first reader is the default. Sending stays disabled until blocksState holds a list.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextBlock
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.CoroutineScope

/**
 * selectedIds is passed beside selectedIdsState, and the reader click handlers compute the new set
 * from this parameter. They do not read selectedIdsState.value, so the caller must pass that
 * state's current value here.
 */
@Composable
internal fun ColumnScope.ShareSheetContent(
    entity: Connectome.Card.Entity,
    readers: List<Assistants.Assistant>,
    sensitiveTags: List<String>,
    blocksState: MutableState<List<MemoryBlocks.Block>?>,
    selectedBlockIdState: MutableState<String?>,
    selectedIdsState: MutableState<Set<String>?>,
    selectedIds: Set<String>?,
    isSavingState: MutableState<Boolean>,
    tagsState: MutableState<List<String>?>,
    errorState: MutableState<String?>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    block: MemoryBlocks.Block?,
    client: HappierClient,
    spot: ConnectomeSpot,
    onSend: (MemoryBlocks.Block, MemoryBlocks.Shared.Done) -> Unit
) {
    Column(
        Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp).heightIn(max = 720.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EngramBadge(entity.kind, size = 40.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                AppText("В общую память", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                AppText(
                    "«${entity.name}» — ${entity.kind.one}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // With weight(1f, fill = false), the scrollable middle takes only the height it needs.
        // When the content exceeds the 720.dp cap, it shrinks and scrolls so the header and button
        // row stay on screen.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Group(
                "Что пойдёт",
                "Имя, синонимы, суть, свойства и связи. Что ассистент записал о нём, остаётся в его собственной памяти."
            ) {
                if (entity.summary.isNotBlank()) TextBlock(entity.summary, MaterialTheme.colorScheme.onSurface)
                // A divider goes before every property except the first, unless a summary sits
                // above it. For example, a summary plus two props gives two dividers, while no
                // summary plus two props gives one.
                entity.props.forEachIndexed { index, row ->
                    if (index > 0 || entity.summary.isNotBlank()) RowDivider()
                    InfoRow(row.first, row.second)
                }
                // This fallback appears only when there is neither a summary nor any props. It
                // shows the name followed by the aliases, so name N with aliases A and B renders
                // as "N, A, B".
                if (entity.summary.isBlank() && entity.props.isEmpty()) {
                    InfoRow("Имя", (listOf(entity.name) + entity.aliases).joinToString(", "))
                }
            }


            val blocksValue = blocksState.value

            // A null list means the blocks have not loaded yet. In that case a spinner replaces
            // both the target and reader groups.
            if (blocksValue == null) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else {
                Group("Куда") {
                    // With no blocks, a placeholder row is shown. It is always marked selected and
                    // its click does nothing.
                    if (blocksValue.isEmpty()) {
                        ChoiceRow("«Мой коннектом» — новая общая память", "Появится на этом компьютере", true, Icons.Outlined.Public, onClick = {})
                    }
                    blocksValue.forEachIndexed { index, candidate ->
                        if (index > 0) RowDivider(inset = true)
                        // Tapping a block selects it and resets the reader selection to null. The
                        // reader list then falls back to its default highlight of the first
                        // reader.
                        ChoiceRow(
                            "«${candidate.title}»",
                            "${candidate.entities} ${Connectome3d.engrams(candidate.entities)}",
                            selected = candidate.id == selectedBlockIdState.value,
                            icon = Icons.Outlined.Public,
                            onClick = {
                                selectedBlockIdState.value = candidate.id
                                selectedIdsState.value = null
                            }
                        )
                    }
                }

                if (readers.isNotEmpty()) {
                    Group("Кто её читает") {
                        readers.forEachIndexed { index, reader ->
                            if (index > 0) RowDivider(inset = true)
                            ChoiceRow(
                                reader.name,
                                "см. правило для этого блока",
                                selected = (selectedIds == null && index == 0) || (selectedIds?.contains(Assistants.avatarKey(reader.session)) == true),
                                onClick = {
                                    val key = Assistants.avatarKey(reader.session)
                                    selectedIdsState.value = when {
                                        // The first tap replaces the implicit default with a set
                                        // holding just the tapped key. Tapping the second reader
                                        // yields {key2} and unhighlights the first; a null key
                                        // yields an empty set.
                                        selectedIds == null -> setOfNotNull(key)
                                        // A reader without an avatar key cannot be toggled, so the
                                        // set stays unchanged.
                                        key == null -> selectedIds
                                        // Each tap toggles the key: it is removed if present and
                                        // added otherwise.
                                        key in selectedIds -> selectedIds - key
                                        else -> selectedIds + key
                                    }
                                }
                            )
                        }
                    }
                }
            }


            // The sensitive-tag warning takes priority. The "личное" notice appears only when
            // there are no sensitive tags and the loaded tag list contains that tag; while
            // tagsState is null, neither notice shows.
            if (sensitiveTags.isNotEmpty()) {
                Notice("Это про ${sensitiveTags.joinToString(", ")}. В общую память такое попадает только вашим решением: её прочтут все подключённые ассистенты.", true)
            } else {
                if (tagsState.value?.contains("личное") == true) {
                    Notice("У ассистента это «личное». В общей памяти это прочтут все подключённые к ней ассистенты.")
                }
            }


            errorState.value?.let {
                AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            Hint("«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте.")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // Cancel is disabled while a save is in progress, so the sheet cannot be dismissed
            // mid-send.
            TextButton(onClick = onDismiss, enabled = !isSavingState.value) {
                AppText("Отмена")
            }
            // While saving, a small spinner takes the send button's place, so a second send cannot
            // start.
            if (isSavingState.value) {
                CircularProgressIndicator(Modifier.padding(horizontal = 12.dp).size(24.dp))
            } else {
                Button(
                    onClick = {
                        shareSheetSend(scope, isSavingState, errorState, selectedIds.orEmpty(), readers, block, client, spot, entity, blocksState, selectedBlockIdState, selectedIdsState, onSend, tagsState, sensitiveTags)
                    },
                    enabled = blocksState.value != null
                ) {
                    // The label changes to "send anyway" whenever sensitive tags are present,
                    // matching the warning shown above.
                    AppText(if (sensitiveTags.isEmpty()) "Отправить" else "Всё равно отправить")
                }
            }
        }
    }
}
