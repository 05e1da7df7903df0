/*
 * Pairs a doctor state with a callback that runs the check again.
 */
package com.zenmerex.app.ui.settings

class DoctorHandle(
    val state: DoctorState,
    val recheck: () -> Unit,
)
