/*
 * Copies a non-null request's layer id and notice into the screen state; a null request changes
 * nothing.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.runtime.MutableState

private fun applyScheduleRequest(
    request: PlanScheduleRequest?,
    layerId: MutableState<String>,
    notice: MutableState<String?>,
) {
    if (request != null) {
        layerId.value = request.layer.id
        notice.value = request.notice
    }
}
