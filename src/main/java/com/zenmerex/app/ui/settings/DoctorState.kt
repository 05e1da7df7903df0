/*
 * Four states of the doctor check: in progress, finished with items and a summary, failed with a
 * message, or unsupported.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.MachineDoctor

sealed interface DoctorState {
    data object Checking : DoctorState
    data class Done(val items: List<MachineDoctor.Item>, val summary: String) : DoctorState
    data class Failed(val message: String) : DoctorState
    data object Unsupported : DoctorState
}
