package com.zenmerex.app.notify

/**
 * One notification group per conversation and source kind, so real people and each kind of
 * assistant work collapse independently.
 */
object NotificationGroups {
    /** One fixed group for device-link notifications. */
    const val LINK = "ha.link"
    /**
     * Example: session s1 gives "ha.assistant.s1" and "ha.people.s1", two separate groups.
     */
    fun assistant(sessionId: String): String = "ha.assistant.$sessionId"
    fun requests(sessionId: String): String = "ha.requests.$sessionId"
    fun agent(sessionId: String): String = "ha.agent.$sessionId"
    fun people(sessionId: String): String = "ha.people.$sessionId"
}
