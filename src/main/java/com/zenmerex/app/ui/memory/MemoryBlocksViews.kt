/*
 * Shows a sheet listing the memory areas that a block opens to the given key. From it the user can
 * retune or rebuild the block through the client, add an area, or open an editor for an editable
 * area. The local state current holds the block as last returned by the client, and the list is
 * derived from it. Retune, rebuild and editor results are reported through onChanged, while a
 * newly created area only updates current and goes straight into the editor. busy disables every
 * button and blocks dismissal while a client call runs.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import kotlinx.coroutines.launch

/** Выбор области: список, короткие правила, добавить и сохранить. */
@Composable
fun AssistantAreasSheet(
    client: HappierClient,
    block: MemoryBlocks.Block,
    key: String,
    name: String,
    onDismiss: () -> Unit,
    onChanged: (MemoryBlocks.Block) -> Unit = {},
) {
    // Keyed on machineId and id, so a new block with the same ids keeps the local copy, while
    // different ids reset current to the passed block.
    var current by remember(block.machineId, block.id) { mutableStateOf(block) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // When non-null, the sheet is replaced by AreaEditor; setting it is how both the edit icon and
    // a new area open the editor.
    var editing by remember { mutableStateOf<AreaEdit?>(null) }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from current, so any replacement of current refreshes the
    // list without extra bookkeeping.
    val areas = current.openTo(key)
    if (editing == null) {
        // While busy, dismissal requests are ignored so the sheet stays open until the running
        // call finishes and busy is cleared.
        AdaptiveSheet(onDismiss = { if (!busy) onDismiss() }, busy) {

        Text(
            "$AREAS · $name",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = theIntellectFontFamily(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        Text(AREAS_RULE, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The message stays visible until a later successful call sets error back to null.
        error?.let { message ->
            Spacer(Modifier.height(8.dp))
            Text(
                message,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        LazyColumn(Modifier.heightIn(max = 520.dp)) {
            // Items are keyed by kind and title, so these pairs must be unique per area because
            // LazyColumn requires distinct keys. An area with no notice, three sections and locked
            // set shows "3 поле(я) · закрыта".
            items(areas, key = { "${it.kind}:${it.title}" }) { area ->
                ListItem(
                    headlineContent = { Text(AreaMap.title(area)) },
                    supportingContent = {
                        Text(
                            area.notice
                                ?: "${area.sections.size} поле(я) · ${if (area.locked) "закрыта" else "открыта"}",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    trailingContent = {
                        if (area.editable) {
                            // The edit icon appears only for editable areas, and opening the
                            // editor here hides the sheet through the check on editing above.
                            IconButton(onClick = { editing = AreaEdit(area) }) {
                                Icon(Icons.Filled.Edit, contentDescription = "Редактировать")
                            }
                        }
                    },
                )
            }
        }
        Button(
            onClick = { scope.launch {
                busy = true
                // Retune returns only text, so copy keeps every other field of the block and
                // replaces content alone.
                runCatching { client.retuneMemoryBlock(current) }
                    .onSuccess { text ->
                        error = null
                        val next = current.copy(content = text)
                        current = next
                        onChanged(next)
                    }
                    .onFailure { error = it.message ?: "не вышло" }
                // Reached after either outcome, so the buttons become enabled again even after a
                // failure.
                busy = false
            } },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        ) {
            Icon(Icons.Filled.Refresh, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Обновить из вашей библиотеки")
        }
        // Rebuild is offered only for the key "me" and only when the block body has content.
        if (key == "me" && current.body.isNotBlank()) {
            OutlinedButton(
                onClick = { scope.launch {
                    busy = true
                    // Unlike retune, rebuild returns a whole block, which replaces current
                    // outright.
                    runCatching { client.rebuildMemoryBlock(current) }
                        .onSuccess {
                            error = null
                            current = it
                            onChanged(it)
                        }
                        .onFailure { error = it.message ?: "не вышло" }
                    busy = false
                } },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Собрать заметки заново")
            }
        }
        TextButton(
            onClick = { scope.launch {
                busy = true
                // The result carries the block that contains the new area; current takes that
                // block and the editor opens at once, with onChanged deferred until the editor
                // reports back.
                runCatching { client.createMemoryArea() }
                    .onSuccess {
                        error = null
                        current = it.block
                        editing = it
                    }
                    .onFailure { error = it.message ?: "не вышло" }
                busy = false
            } },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("+ Добавить тему")
        }
        }
    }
    editing?.let {
        // The editor callback clears editing so the sheet returns, then stores and reports the
        // block it hands back.
        AreaEditor(client, it, key) { area, next ->
            editing = null
            current = next
            onChanged(next)
        }
    }
}

/**
 * Prefix of the sheet header; a name "Work" gives "areas · Work".
 */
private const val AREAS = "areas"
/**
 * Shown under the header to explain when an assistant can see a memory and which topics stay
 * closed by default.
 */
private const val AREAS_RULE = "Ассистент видит воспоминание, если открыты все его темы или оно в открытой ему вашей области. Здоровье, деньги, отношения и где вы — закрыты, пока вы их не откроете: воспоминание с такой закрытой темой не видно никогда."

private const val BLOCK_RULES = "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте."

private const val PERSONAL = "личное"

private const val PER_COMPUTER = "У каждого компьютера свой: в него сводится то, что знают ассистенты этого компьютера."

private const val READERS = "readers"

private const val SEES = "sees"

/**
 * Maps each of five lens keys to its footer text, and a lookup with any other key returns null.
 */
private val LENS_FOOTER = mapOf(
    "about" to "Память сама сгруппировала воспоминания по смыслу.",
    "who" to "О ком воспоминание — люди из ваших карточек.",
    "project" to "К какому проекту оно относится.",
    "when" to "Когда это было — по месяцам.",
    "source" to "Откуда оно: от какого ассистента или из какого архива.",
)
