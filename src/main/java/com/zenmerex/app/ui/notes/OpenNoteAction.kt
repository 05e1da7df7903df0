package com.zenmerex.app.ui.notes

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.plans.PlanItem

/** Opens the given note: remembers it as the one being viewed and selects its id. */
internal fun openNote(viewing: MutableState<PlanItem?>, openId: MutableState<String?>, n: PlanItem) { viewing.value = n; openId.value = n.id }
