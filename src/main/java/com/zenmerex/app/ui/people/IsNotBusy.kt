package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.Transcript

// Is the assistant done thinking?
internal suspend fun isNotBusy(transcript: Transcript): Boolean = !transcript.busy
