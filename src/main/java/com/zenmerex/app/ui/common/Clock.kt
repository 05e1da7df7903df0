package com.zenmerex.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay

/**
 * A ticking wall clock for relative timestamps, refreshed every [everyMs] (30s by default).
 */
@Composable
fun rememberClock(everyMs: Long = 30_000): Long {
    // everyMs is a key, so changing it restarts the loop. The first value is available at once.
    val now by produceState(System.currentTimeMillis(), everyMs) {
        while (true) {
            delay(everyMs)
            value = System.currentTimeMillis()
        }
    }
    return now
}
