/*
 * Opens the automation editor for a pending schedule request, but only once the assistants layer
 * has loaded.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.runtime.MutableState

import com.zenmerex.app.ui.automations.AutomationPrefill
import com.zenmerex.app.ui.automations.EditTarget

private fun applyPendingRequest(
    request: PlanScheduleRequest?,
    assistantsLayer: AssistantsLayer,
    handledRequest: MutableState<PlanScheduleRequest?>,
    editing: MutableState<EditTarget?>,
) {
    if (request == null) return
    if (!assistantsLayer.loaded || handledRequest.value == request) return
    // The request is marked handled before the id lookup, so a request with no automationId, or
    // with an unknown id, is not retried.
    handledRequest.value = request
    val automationId = request.automationId ?: return
    val automation = assistantsLayer.automations.firstOrNull { it.id == automationId } ?: return
    editing.value = EditTarget(automation, AutomationPrefill(), null)
}
