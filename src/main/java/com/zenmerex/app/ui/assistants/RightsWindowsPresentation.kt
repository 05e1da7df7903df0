/*
 * Bundles the state the rights panel's Windows view draws from, with the folder browser passed in
 * as a composable slot.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable

/**
 * It is a plain class, not a data class, so two instances are equal only when they are the same
 * object.
 */
class RightsWindowsPresentation(
    val place: RightsPlace,
    val online: Boolean,
    val folderControls: Boolean,
    val focused: RightsIssue?,
    val moduleProblems: Int,
    val places: List<RightsPlace>,
    val browser: @Composable () -> Unit,
)
