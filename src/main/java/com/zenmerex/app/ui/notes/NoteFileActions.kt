package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

/** Move, rename and remove actions for a note file. */
class NoteFileActions(
    val move: (PlanItem) -> Unit,
    val rename: (PlanItem) -> Unit,
    val remove: (PlanItem) -> Unit,
)
