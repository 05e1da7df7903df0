package com.zenmerex.app.ui.notes

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Hides the notice after five seconds. */
private suspend fun clearNoticeAfterDelay(notice: MutableState<String?>) { delay(5000); notice.value = null }
