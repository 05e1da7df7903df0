package com.zenmerex.app.core.model

// Resume line sent when a turn is retried. Only Latin writers get the
// English line (same language check as UsageReset.continuationText).
object TurnRetry {
    /**
     * Differs from the usage-continue and pause prefixes, so isContinuation and isPause never
     * match a retry id.
     */
    private const val PREFIX = "turn-retry-"
    const val TEXT = "Продолжи с того места, где остановился."
    const val TEXT_EN = "Continue from where you left off."

    fun text(userTexts: List<String>): String =
        if (UsageReset.writesInLatin(userTexts)) TEXT_EN else TEXT

    // Local id built from the current time, under a prefix of its own.
    fun newId(now: Long = System.currentTimeMillis()): String = "$PREFIX$now"

    /**
     * A null id never counts; ids from newId always do.
     */
    fun isRetry(localId: String?): Boolean = localId != null && localId.startsWith(PREFIX)
}
