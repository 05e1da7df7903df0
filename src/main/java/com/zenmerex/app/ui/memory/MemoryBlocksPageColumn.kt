/*
 * Renders the memory page body from the states passed in. It picks one of four views: assistants
 * empty, blocks null, blocks empty, or blocks filled. A null block list means still loading, while
 * an empty list means loaded with nothing in it. Only two controls write back. The create action
 * passes the busy, count and error states to act along with the create call. The delete button
 * only sets the confirm state to true, and nothing here reads that state.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.CoroutineScope

// Column content of the memory blocks page: the error notice, the empty and loading states,
// one group per block with the assistants of its machine, and the button that asks for confirmation.
@Composable
private fun ColumnScope.MemoryBlocksPageColumn(
    assistants: List<Assistants.Assistant>,
    scope: CoroutineScope,
    client: HappierClient,
    errorState: MutableState<String?>,
    blocksState: MutableState<List<MemoryBlocks.Block>?>,
    busyState: MutableState<Boolean>,
    countState: MutableIntState,
    allAssistants: List<Assistants.Assistant>,
    computers: Int,
    onBlockAction: (MemoryBlocks.Block) -> Unit,
    openedState: MutableState<String?>,
    confirmState: MutableState<Boolean>
) {
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The error notice sits above whichever view follows, so a failed action still leaves the
        // list or empty state visible.
        errorState.value?.let { error ->
            Notice(error, true)
        }
        // Read once so every branch and the delete button below see the same snapshot of the list.
        val blocks = blocksState.value
        // This check comes before the null and empty checks, so with no assistants the hint shows
        // even after blocks have loaded.
        if (assistants.isEmpty()) {
            EmptyState(
                Icons.Outlined.Public,
                "Общей памяти пока нет",
                "Она появится, когда ассистенты начнут работать на «Памяти 2.0» — сама она включается со следующим запуском их чатов, на компьютере нужна новая версия ZenmeRex."
            )
        } else if (blocks == null) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        } else if (blocks.isEmpty()) {
            // Keyed on scope, client and assistants, so the lambda is rebuilt when any of them
            // changes. busyState is read at tap time, so a second tap while an action is running
            // does nothing.
            val onCreate = remember(scope, client, assistants) {
                {
                    if (!busyState.value) {
                        act(scope, busyState, countState, errorState) {
                            MemoryBlocks.createShared(client, assistants)
                        }
                    }
                }
            }
            EmptyState(
                Icons.Outlined.Public,
                "Общей памяти пока нет",
                "«Мой коннектом» — ваши люди, места и вещи, одни на всех ваших ассистентов. Он появится сам, когда на «Памяти 2.0» будет двое ассистентов; можно создать и сейчас.",
                actionLabel = "Создать «Мой коннектом»",
                onAction = onCreate
            )
        } else {
            // Blocks read by more assistants come first.
            blocks.sortedByDescending { block ->
                allAssistants.count { assistant ->
                    Assistants.avatarKey(assistant.session)?.let { block.readBy(it) } == true
                }
            }.forEach { block ->
                val machineAssistants = allAssistants.filter { it.session.machineId == block.machineId }
                // Readers come only from the block's own machine. An assistant on another computer
                // that reads the block raises its sort rank above but is not listed here.
                val readers = machineAssistants.filter { assistant ->
                    val key = Assistants.avatarKey(assistant.session)
                    key != null && block.readBy(key)
                }
                val title = block.title
                // The computer name is appended only when there is more than one computer. For
                // example, computers = 2 gives «title» · name, while 1 gives just «title».
                val groupTitle = if (computers > 1) {
                    "«$title» · ${computerOf(allAssistants, client, block)}"
                } else {
                    "«$title»"
                }
                Group(groupTitle) {
                    BlockGroupContent(block, onBlockAction, client, machineAssistants, readers, countState, openedState)
                }
            }
        }
        // The button shows for any loaded, non-empty list, including when assistants is empty and
        // the hint is shown instead of the groups.
        if (!blocks.isNullOrEmpty()) {
            // Remembered without keys, so the lambda keeps the confirmState captured at first
            // composition.
            val onConfirm = remember { { confirmState.value = true } }
            TextButton(onConfirm, Modifier.align(Alignment.CenterHorizontally)) {
                Text("Удалить общую память")
            }
        }
    }
}
