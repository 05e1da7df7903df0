package com.zenmerex.app.ui.plans

import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.SchedulePlans
import com.zenmerex.app.core.sync.HappierClient

/** One refresh's worth of derived assistants data. */
class AssistantsLayer(
    val items: List<PlanItem>,
    val next: List<PlanItem>,
    val together: List<PlanItem>,
    val nextTogether: List<PlanItem>,
    val entries: Map<String, AssistantPlans.Entry>,
    val loaded: Boolean,
    val reload: () -> Unit,
    val automations: List<HappierClient.Automation>,
    val work: List<PlanItem>,
    val nextWork: List<PlanItem>,
    val workEntries: Map<String, SchedulePlans.Entry>,
    val workUntimed: List<HappierClient.Automation>,
    val assistantUntimed: List<HappierClient.Automation>,
    val error: String?,
)
