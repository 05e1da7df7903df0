/*
 * Shows a sheet where the user names a memory area and assembles the parts it is built from: ready
 * topics, meaning searches and islands grouped by lens. Local state holds the edited name and
 * parts, the loaded catalogue of topics and islands, and a busy/error pair that every server call
 * goes through via run. areaEditorLoadEffect fills the catalogue and can also set busy and error.
 * Saving or removing writes a modified copy of block through client.editMemoryBlocks and hands it
 * to onDone; closing or dismissing calls onDone(null, null).
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.sideways
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

/**
 * Правка области: название, из чего она собрана, удаление и сохранение.
 */
@Composable
private fun AreaEditor(
    scope: CoroutineScope, client: HappierClient,
    block: MemoryBlocks.Block, edit: AreaEdit, newId: String,
    onDone: (MemoryBlocks.Block?, String?) -> Unit,
) {
    // name, parts and area are keyed on edit, so opening the sheet for another edit resets them to
    // that area's values, or to empty for a new one.
    var name by remember(edit) { mutableStateOf(edit.area?.name.orEmpty()) }
    var parts by remember(edit) { mutableStateOf(edit.area?.parts.orEmpty()) }
    var area by remember(edit) { mutableStateOf(edit.area) }
    // The state below is not keyed, so the catalogue, chosen lens, query and error survive a
    // change of edit.
    var areas by remember { mutableStateOf<MemoryBlocks.Areas?>(null) }
    var lens by remember { mutableStateOf("about") }
    var parse by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var find by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Запускает действие в фоне: пока оно идёт, кнопки выключены, а ошибка попадает в заметку.
    fun run(action: suspend () -> Unit) {
        // busy is set before the action starts and cleared in finally, so buttons stay disabled
        // until the action ends, whether it succeeds or throws. Each new action clears the
        // previous error.
        scope.launch {
            busy = true
            error = null
            try {
                action()
            } catch (e: Exception) {
                // An exception with no message still produces a visible notice through the
                // fallback text.
                error = e.message ?: "Не получилось"
            } finally {
                busy = false
            }
        }
    }

    // The load effect gets setters instead of the state itself, so it can show the spinner, report
    // a failure and fill areas.
    areaEditorLoadEffect(scope, client, block, edit, { busy = it }, { error = it }, { areas = it }, { parse = it })

    // Dismissing the sheet reports nothing changed, just like the Close button.
    AdaptiveSheet(onDismiss = { onDone(null, null) }) {
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // For an existing area the title follows the typed name and falls back to the stored
            // one while the field is blank. For example, clearing the field of an area named Work
            // still shows «Work».
            AppText(
                text = if (edit.area == null) "Новая область"
                else "Область «" + name.ifBlank { edit.area.name } + "»",
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            error?.let { Notice(it, true) }
            // Название не длиннее 40 знаков.
            AppTextField(
                value = name, modifier = Modifier.fillMaxWidth(),
                onValueChange = { name = it.take(40) },
                label = { AppText("Название") },
                singleLine = true,
            )

            // Each row's close button is disabled while busy. Its onClick also checks busy, so a
            // removal cannot slip in during a save.
            Group("Из чего она собрана", "Воспоминание попадает в область, если подходит хотя бы под одно.") {
                if (parts.isEmpty()) Hint("Пока пусто — добавьте тему, поиск по смыслу или островки ниже.", Modifier.padding(16.dp))
                parts.forEachIndexed { i, part ->
                    if (i > 0) RowDivider(true)
                    ActionItemRow(MemoryBlocks.partWords(part), trailing = {
                        AppIconButton(onClick = { if (!busy) parts = parts - part },
                            icon = AppIcons.Close, description = "Убрать", enabled = !busy,
                            modifier = Modifier.size(Sizes.rowHeight), iconSize = Sizes.iconSmall)
                    })
                }
            }

            // Copies the delegated state into a local so the null check below smart-casts it.
            val a = areas
            // The spinner shows only while the catalogue is missing and no error is set. A failed
            // load replaces it with the error notice.
            if (a == null && error == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            if (a != null) {
                Group("По смыслу", "Найдёт воспоминания, близкие по смыслу, — можно оставить не все островки.") {
                    Row(
                        Modifier.padding(Spacing.md),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Editing the query clears the last result line, so an old result is never
                        // shown next to a new query.
                        AppTextField(query, onValueChange = { query = it; find = null }, modifier = Modifier.weight(1f),
                            enabled = !busy, placeholder = "Например, «что значит быть собой»")
                        AppIconButton(
                            icon = AppIcons.Search,
                            description = "Найти",
                            enabled = !busy && query.isNotBlank(),
                            onClick = {
                                run {
                                    // The result line lists at most the first four matching texts,
                                    // trimmed and joined with " · ". For example, six matches show
                                    // only four. The Search part is added even when nothing was
                                    // found.
                                    val found = client.searchMemories(BuildConfig.KIT_APP, MemoryBlocks.searchQuery(query))
                                    find = when {
                                        found.isEmpty() -> "Ничего не нашли — ещё не с кем сверить."
                                        else -> "Нашли: " + found.take(4).mapTo(mutableListOf<String>(), { it.text.trim() }).joinToString(" · ")
                                    }
                                    parts = parts + MemoryBlocks.Part.Search(query)
                                }
                            })
                    }
                    find?.let { itt -> Hint(itt, Modifier.padding(start = Spacing.md, end = Spacing.md, bottom = Spacing.md, top = 0.dp)) }
                }
                Group("Готовые темы") {
                    Row(
                        Modifier.sideways(rememberScrollState()).padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A chip is selected when an equal Ready part is already in parts.
                        // Clicking it passes the part to parts.with.
                        for (kind in a.ready) {
                            val part = MemoryBlocks.Part.Ready(kind)
                            val on = part in parts
                            AppChip(
                                selected = on,
                                onClick = remember(part) { { parts = parts.with(part) } },
                                label = { AppText(MemoryBlocks.areaTitle(kind).replaceFirstChar { it.uppercase() }) },
                                enabled = !busy,
                            )
                        }
                    }
                }
                // Only lenses that have at least one island get a chip, in the order of
                // MemoryBlocks.LENSES. If none do, the whole group is hidden.
                val withLenses = MemoryBlocks.LENSES.filter { (a.lenses[it] ?: emptyList()).isNotEmpty() }
                if (withLenses.isNotEmpty()) Group(
                    "Островки",
                    LENS_FOOTER[lens] ?: LENS_FOOTER.getValue("about"),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        // One chip per lens that has islands; picking one shows that lens's islands.
                        Row(
                            Modifier.sideways(rememberScrollState()).padding(horizontal = Spacing.md),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for (id in withLenses) AppChip(
                                selected = id == lens,
                                onClick = { lens = id },
                                label = { AppText(MemoryBlocks.lensTitle(id)) },
                                enabled = !busy,
                            )
                        }
                        // lens starts as "about" and is not checked against withLenses. When it
                        // names a lens with no islands, the placeholder below is shown instead of
                        // cards.
                        val shown = a.lenses[lens] ?: emptyList()
                        if (shown.isEmpty()) AppText(
                            "Здесь пока пусто — вернитесь позже.",
                            style = MaterialTheme.typography.bodySmall,
                            color = LocalAppColors.current.mutedText,
                            modifier = Modifier.padding(horizontal = Spacing.md),
                        ) else for (island in shown.take(12)) {
                            // An island is identified by its lens and index. Tapping a card adds
                            // the part or removes it again, and the card colour follows that
                            // membership.
                            val part = MemoryBlocks.Part.Island(island.lens, island.index)
                            val picked = part in parts
                            ElevatedCard(
                                onClick = {
                                    if (!busy) parts = if (picked) parts - part else parts + part
                                },
                                colors = CardDefaults.elevatedCardColors(
                                    containerColor = if (picked) LocalAppColors.current.primarySurface
                                    else MaterialTheme.colorScheme.surfaceContainerLow,
                                ),
                                shape = Shapes.input,
                                elevation = CardDefaults.elevatedCardElevation(defaultElevation = Elevation.none, pressedElevation = Elevation.none),
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Column(
                                    Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm),
                                    verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                                ) {
                                    AppText(
                                        island.summary,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // For an island spanning one day or less, the second line
                                    // offers the add or remove action. Longer ones show the day
                                    // count and the end date formatted by DATE, for example "5 дн.
                                    // · " followed by the date.
                                    AppText(
                                        if (island.days <= 1) (if (picked) "Убрать из области" else "Добавить в область")
                                        else "${island.days} дн. · ${DATE.format(Instant.fromEpochMilliseconds(island.endMs))}",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = LocalAppColors.current.faintText,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Removal is offered only when an existing area was loaded into the editor.
                if (area != null) TextButton(
                    enabled = !busy,
                    onClick = {
                        run {
                            // Reads area again inside the action so the smart cast holds. It stops
                            // quietly if area is null.
                            val removed = area ?: return@run
                            // The area is removed on the server first. If that call throws, the
                            // block is not rewritten, onDone is not called, and the error appears
                            // in the notice.
                            client.removeMemoryArea(BuildConfig.KIT_APP, removed.id)
                            // The updated block drops the area and detaches every project that
                            // pointed to it by setting its area to null, so no project keeps a
                            // dangling id.
                            val updated = block.copy(
                                areas = block.areas.filterNot { it.id == removed.id },
                                projects = block.projects.map { if (it.area == removed.id) it.copy(area = null) else it },
                            )
                            client.editMemoryBlocks(BuildConfig.KIT_APP, updated)
                            onDone(updated, null)
                        }
                    },
                ) { AppText("Убрать", color = roseError()) }
                Spacer(Modifier.weight(1f))
                // Closing reports no change and discards unsaved edits.
                TextButton(enabled = !busy, onClick = { onDone(null, null) }) { AppText("Закрыть") }
                // Saving requires a non-blank name and at least one part.
                Button(
                    enabled = !busy && name.isNotBlank() && parts.isNotEmpty(),
                    onClick = {
                        run {
                            // An existing area keeps its id and its build, created and built
                            // values. A new one takes newId and nulls for those three. The result
                            // goes through block.areas.with.
                            val updated = block.copy(
                                areas = block.areas.with(
                                    MemoryBlocks.Area(
                                        id = area?.id ?: newId, name = name, parts = parts,
                                        build = area?.build, created = area?.created, built = area?.built,
                                    ),
                                ),
                            )
                            // The block is written before onDone, so onDone is reached only after
                            // a successful write.
                            client.editMemoryBlocks(BuildConfig.KIT_APP, updated)
                            onDone(updated, null)
                        }
                    },
                ) { AppText("Сохранить") }
            }
        }
    }
}
