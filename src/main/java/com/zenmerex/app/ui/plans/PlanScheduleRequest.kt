/*
 * Carries a layer, an optional automation id and a notice; the at stamp usually makes otherwise
 * equal requests differ.
 */
package com.zenmerex.app.ui.plans

import com.zenmerex.app.core.plans.AssistantPlans

data class PlanScheduleRequest(
    val layer: AssistantPlans.Layer,
    val automationId: String? = null,
    val notice: String? = null,
    val at: Long = System.nanoTime(),
)
