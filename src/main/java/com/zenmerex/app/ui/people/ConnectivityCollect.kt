package com.zenmerex.app.ui.people

import kotlinx.coroutines.flow.Flow

/**
 * Collect the connectivity flow until cancelled, kicking the outbox on every
 * online value.
 */
suspend fun collectConnectivity(up: Flow<Boolean>, outbox: PeopleOutbox) {
    // Offline values are ignored, and repeated online values each kick the outbox again.
    up.collect { online -> if (online) outbox.onConnectivity() }
}
