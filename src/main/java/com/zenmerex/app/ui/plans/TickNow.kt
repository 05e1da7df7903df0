package com.zenmerex.app.ui.plans

import androidx.compose.runtime.MutableLongState

import kotlinx.coroutines.delay

/** Ticks once a minute so `now` stays current. */
internal suspend fun tickNow(now: MutableLongState) {
    // Runs until the calling coroutine is cancelled, which delay checks.
    while (true) {
        delay(60_000)
        now.longValue = System.currentTimeMillis()
    }
}
