/*
 * Opens the plans screen for one automation by building a schedule request scoped to its layer, or
 * to all plans, and then navigating through jump.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.SchedulePlans
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.plans.PlanScheduleRequest
import kotlin.coroutines.cancellation.CancellationException

/**
 * Cancellation is rethrown from the fetch, so cancelling the caller aborts navigation instead of
 * falling back to all plans.
 */
internal suspend fun openAutomationPlans(
	automationId: String,
	client: HappierClient,
	sessions: State<Map<String, SessionInfo>>,
	plansRequest: MutableState<PlanScheduleRequest?>,
	space: MutableState<Space>,
	screen: MutableState<Screen>,
	returns: SnapshotStateList<Return>,
	chatOpen: MutableState<Boolean>,
	currentKey: MutableState<String>,
	peopleKey: MutableState<String?>,
	assistantKey: MutableState<String?>,
	settingsStart: MutableState<String?>,
	tabsFollow: Boolean,
) {
	// A failed fetch is treated as no automations, falling back to all plans.
	val automations = runCatching { client.listAutomations() }
		.onFailure { if (it is CancellationException) throw it }
		.getOrDefault(emptyList())
	// The layer is computed from assistants derived from the current sessions and account
	// settings, and an unknown id yields the All layer with no automationId.
	val automationRequest =
		automations.firstOrNull { it.id == automationId }?.let { automation ->
			PlanScheduleRequest(
				layer = SchedulePlans.layer(automation, Assistants.list(sessions.value.values, client.accountSettings.value), sessions.value),
				automationId = automation.id,
			)
		} ?: PlanScheduleRequest(layer = AssistantPlans.Layer.All)
	// The request is computed first, so the navigation block only assigns state.
	jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow,) {
		showPlans(plansRequest, space, screen, automationRequest,)
	}
}
