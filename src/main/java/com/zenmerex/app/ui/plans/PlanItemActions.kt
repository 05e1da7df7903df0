package com.zenmerex.app.ui.plans

import com.zenmerex.app.core.plans.PlanItem

/** Wired actions for one plan item. */
class PlanItemActions(
    val done: (PlanItem, Boolean) -> Unit,
    val toNotes: (PlanItem) -> Unit,
    val remove: (PlanItem) -> Unit,
    val edit: (PlanItem) -> Unit,
)
