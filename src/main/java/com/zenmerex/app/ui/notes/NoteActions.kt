package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

/**
 * The actions a row can take on the notes tree, bundled into one object.
 */
class NoteActions(
    val update: (String, (PlanItem) -> PlanItem) -> Unit,
    val removed: (PlanItem) -> Unit,
    val madeTask: (PlanItem, PlanItem) -> Unit,
    val move: (PlanItem) -> Unit,
    val openFolder: (String) -> Unit,
    val openNote: (String) -> Unit,
    /** Shares an item. */
    val share: (PlanItem) -> Unit,
    /** Shows the user a short message. */
    val notice: (String) -> Unit,
)
