package com.zenmerex.app.ui.notes

import androidx.compose.runtime.MutableState

/** Leaves the note view and returns to the list. */
internal fun closeNote(openId: MutableState<String?>) { openId.value = null }
