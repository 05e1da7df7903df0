package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable

import com.zenmerex.app.core.model.Reaction

class MessageReactions(
    val list: List<Reaction>,
    val pick: ReactionPick?,
    val agentName: String,
    // Whether to show who reacted.
    val who: Boolean = false,
    // Whether the reaction with this id is brand new.
    val fresh: @Composable (id: String) -> Boolean,
)
