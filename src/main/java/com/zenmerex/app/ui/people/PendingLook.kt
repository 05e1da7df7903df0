package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.TickState

/**
 * How a pending item is shown: its tick state, an optional warning,
 * and whether it is shown calmly.
 */
class PendingLook(
    val ticks: TickState,
    val warning: String?,
    val calm: Boolean,
)
