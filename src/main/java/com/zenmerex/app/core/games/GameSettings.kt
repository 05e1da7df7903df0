package com.zenmerex.app.core.games

/** The lighter model to use for the given agent, if it has one. Claude uses
 *  haiku; every other agent has none. */
internal fun lightOf(agent: String): String? = when (agent) {
    "claude" -> "claude-haiku-5-5"
    else -> null
}
