package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.term.TerminalLaunch

/** Where the user is in settings. */
internal data class Place(
    val page: Page?,
    val extra: Int?,
    val appearance: AppearanceSub? = null,
    val machine: String? = null,
    val terminal: TerminalLaunch? = null,
    /** A secondary panel with no Page. */
    val sub: String? = null,
) {
    /** Stack depth (root = 0). */
    val depth: Int get() = when {
        // Checks run in order and the first match wins, so terminal or sub gives 3 even when page
        // is set.
        terminal != null -> 3
        sub != null -> 3
        // For example, appearance level 2 gives depth 3.
        appearance != null -> 1 + appearance.level
        machine != null -> 2
        // An unlisted page sits one level deeper than a listed one.
        page != null -> if (page.listed) 1 else 2
        extra != null -> 1
        else -> 0
    }
}
