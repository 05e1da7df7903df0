package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.memory.ForgetMemory

/**
 * Renders the row at [index], ticked when its id is in [ticked]. Tapping the row toggles the
 * record in [choice] and reports the new choice through [onChange].
 */
private class ForgetRecordItem(
    private val items: List<ForgetMemory.Record>,
    private val ticked: Set<String>,
    private val onChange: (ForgetMemory.Choice) -> Unit,
    private val choice: ForgetMemory.Choice,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // The tick comes from ticked, but the tap toggles choice, so both must describe the same
        // selection.
        val checked = ticked.contains(record.id)
        // The row keeps no state; the tick changes only after onChange leads to a new ticked set.
        ForgetRecordRow(
            record,
            checked,
            { onChange(choice.toggle(record.id)) },
        )
    }
}
