package com.zenmerex.app.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.plans.PlanItem
import java.time.LocalDate

/**
 * Renders one note row.
 *
 * The row is marked as chosen when its id matches `chosen`; `where` is the
 * folder line shown under the text. Tapping the row opens the note.
 */
@Composable
private fun EntryRowItem(
    n: PlanItem,
    today: LocalDate?,
    chosen: String?,
    where: String,
    openId: MutableState<String?>,
    viewing: MutableState<PlanItem?>
) {
    // A null today throws NullPointerException here, so callers must pass a date before any note
    // row is rendered.
    EntryRow(n, today!!, n.id == chosen, where, onClick = { openNote(viewing, openId, n) })
}
