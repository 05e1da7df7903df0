package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.Transcript

// A transcript is ready once it has loaded and is no longer busy, or once it has failed.
internal suspend fun isMessageReady(transcript: Transcript): Boolean =
    (transcript.loaded && !transcript.busy) || transcript.error != null
