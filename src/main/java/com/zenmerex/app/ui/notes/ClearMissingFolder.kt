package com.zenmerex.app.ui.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.plans.PlanItem

/**
 * If the folder that was chosen no longer exists once the folders have loaded,
 * fall back to the top level. Waiting for the first load avoids a reset while
 * the folder list is still empty.
 */
private fun clearMissingFolder(folder: PlanItem?, folderId: MutableState<String?>, loaded: State<Boolean>) { if (folderId.value != null && folder == null && loaded.value) folderId.value = null }
