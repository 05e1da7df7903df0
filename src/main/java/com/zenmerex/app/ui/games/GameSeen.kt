package com.zenmerex.app.ui.games

/**
 * The last ply seen per game, kept in memory only.
 */
private object GameSeen {
    /**
     * A later note for the same id overwrites the earlier ply, even a larger one.
     */
    private val plies = HashMap<String, Int>()

    /** The last ply seen on [id], or null. */
    fun ply(id: String): Int? = plies[id]

    /** Records that [ply] was seen on [id]. */
    fun note(id: String, ply: Int) { plies[id] = ply }
}
