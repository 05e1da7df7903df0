package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

/** Publishes the current time every 30 seconds. */
internal suspend fun ProduceStateScope<Long>.tickClock() {
    while (true) {
        // The first update comes after 30 seconds; the initial value stands until then.
        delay(30_000)
        value = System.currentTimeMillis()
    }
}
