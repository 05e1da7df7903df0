package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.Reaction

/** Data for the reactions line: who reacted (tapping opens the list). */
class ReactorsLine(
    val list: List<Reaction>,
    val agentName: String,
    val onOpen: () -> Unit,
)
