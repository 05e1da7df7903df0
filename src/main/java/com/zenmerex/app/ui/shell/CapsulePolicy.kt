package com.zenmerex.app.ui.shell

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** Measures the capsule bar by handing its children and the current motion to [capsuleLayout]. */
private class CapsulePolicy(private val motion: CapsuleMotion) : MeasurePolicy {
    /**
     * Holds no state; sizing and placement depend only on the measurables, constraints and motion
     * passed through.
     */
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints) = capsuleLayout(measurables, constraints, motion)
}
