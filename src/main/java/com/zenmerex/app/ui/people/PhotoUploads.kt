package com.zenmerex.app.ui.people

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A process-wide scope for photo uploads, not tied to any screen. */
object PhotoUploads {
    /**
     * SupervisorJob keeps one failed upload from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
