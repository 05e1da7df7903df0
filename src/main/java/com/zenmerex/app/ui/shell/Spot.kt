package com.zenmerex.app.ui.shell

/** Where the user stands: the space, the screen, whether the chat is open, and each
 *  space's last key plus the settings start page. */
internal data class Spot(
    val space: Space,
    val screen: Screen,
    val chatOpen: Boolean,
    val workKey: String,
    val peopleKey: String?,
    val assistantKey: String?,
    val settingsStart: String?,
) {
    /** The visible state: on Chat, the work key counts only when the chat is open or the
     *  layout is wide. */
    fun view(wide: Boolean): Any = when (screen) {
        Screen.Chat -> Triple(
            space, screen,
            when (space) {
                // On narrow layouts a closed chat drops the work key, so opening the chat changes
                // the view.
                Space.Work -> if (chatOpen || wide) workKey else null
                Space.People -> peopleKey
                Space.Assistants -> assistantKey
                else -> null
            },
        )
        // Settings views differ by start page. Other screens return the screen alone, ignoring
        // space and keys.
        Screen.Settings -> Triple(space, screen, settingsStart)
        else -> screen
    }
}
