package com.zenmerex.app.core.auth

/**
 * Maps server URLs between the old server address and its newer addresses.
 */
object ServerMove {
    const val OLD    = "https://happier.home.example"
    const val NEW    = "https://agent.home.example"
    const val PUBLIC = "https://agent.public.example"

    fun current(url: String): String =
        if (on(url, OLD)) NEW + url.removePrefix(OLD) else url

    /**
     * Rewrites a URL on [NEW] or [PUBLIC] to the same path on [OLD]; any other URL is returned as is.
     */
    fun original(url: String): String =
        listOf(NEW, PUBLIC).firstOrNull { on(url, it) }
            ?.let { OLD + url.removePrefix(it) }
            ?: url

    /**
     * Both URLs are mapped to OLD first, so OLD, NEW and PUBLIC forms of one path compare equal.
     */
    fun same(a: String, b: String) = original(a) == original(b)

    /**
     * The prefix must match exactly or be followed by "/", so a longer host that starts with the
     * same text does not count.
     */
    private fun on(url: String, prefix: String) =
        url == prefix || url.startsWith("$prefix/")
}
