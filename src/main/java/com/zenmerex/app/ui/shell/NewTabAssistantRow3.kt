/*
 * Draws the lazy-list row at a given index: it looks up the assistant in items and wraps
 * NewTabAssistantContent in a GroupRow.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.common.GroupRow

class NewTabAssistantRow3(
    private val items: List<Assistants.Assistant>,
    private val assistants: List<Assistants.Assistant>,
    private val onOpenChat: (String) -> Unit,
    private val machines: State<List<MachineEnv>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(
        i: Int,
    ) {
        val assistant = items[i]
        // The index also serves as the position within assistants, so items must follow the same
        // order as assistants.
        GroupRow(index = i, total = assistants.size) {
                    NewTabAssistantContent(onOpenChat, assistant, machines)
                }
    }
}
