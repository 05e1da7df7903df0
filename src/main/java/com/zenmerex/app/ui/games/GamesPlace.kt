/*
 * Sealed, so a when over these places can cover every case without an else branch.
 */
package com.zenmerex.app.ui.games

/**
 * Destinations within the Games screen.
 */
internal sealed interface GamesPlace {
    data object Home : GamesPlace
    /**
     * Carries the PlayGame itself, while Game below refers to one only by its string id.
     */
    data class Of(val game: PlayGame) : GamesPlace
    data object All : GamesPlace
    data class Game(val id: String) : GamesPlace
    data object SideSet : GamesPlace
    data object Achievements : GamesPlace
    data object Look : GamesPlace
    data object Models : GamesPlace
    data object Settings : GamesPlace
}
