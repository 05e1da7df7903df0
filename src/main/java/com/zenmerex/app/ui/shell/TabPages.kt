package com.zenmerex.app.ui.shell

/**
 * Tab pages, addressed by page mount ids that start with `@`, plus their titles.
 */
object TabPages {
    const val ASSISTANTS = "@assistants"
    const val NOTES = "@notes"
    const val CONNECTORS = "@connectors"
    const val PEOPLE = "@people"
    const val PLANS = "@plans"
    const val APPS = "@apps"
    const val INBOX = "@inbox"
    const val FOLDERS = "@folders"
    const val GAMES = "@games"
    const val MOVIES = "@movies"
    const val SETTINGS = "@settings"
    const val SEARCH = "@search"
    const val MEMORY = "@memory"

    /** The [Space] ⇄ page mount mapping. */
    private val SPACES = mapOf(
        Space.Apps to APPS,
        Space.Plans to PLANS,
        Space.Notes to NOTES,
        Space.Connectors to CONNECTORS,
        Space.Movies to MOVIES,
        Space.Games to GAMES,
        Space.Memory to MEMORY,
    )

    /** The page mount id for [s], null if the Space has no page. */
    fun of(s: Space): String? = SPACES[s]

    /**
     * Reverse lookup of SPACES. It returns null for pages with no Space, such as SEARCH, and for
     * any non-page string.
     */
    fun spaceOf(chat: String): Space? = SPACES.entries.firstOrNull { it.value == chat }?.key

    /**
     * Only the prefix is checked, so any "@..." string counts as a page even when title() returns
     * null for it.
     */
    fun isPage(chat: String): Boolean = chat.startsWith("@")

    /** Title for a page mount, null if it is not a known page. */
    fun title(chat: String): String? = when (chat) {
        // Assistants and People have Space labels but no SPACES entry, so of() returns null for
        // them.
        ASSISTANTS -> Space.Assistants.label
        PEOPLE -> Space.People.label
        SEARCH -> "Поиск"
        SETTINGS -> "Настройки"
        FOLDERS -> "Папки"
        INBOX -> "Входящие"
        else -> spaceOf(chat)?.label
    }
}
