package com.zenmerex.app.ui.games.tables

/**
 * وجه ورقة. **ألوان الورق تأتي من [DeckArt].**
 */
sealed interface CardFace {
    data class Play(val card: String, val deck: DeckArt) : CardFace
    data class Side(val card: String, val deck: DeckArt, val sign: Char? = null) : CardFace
    /**
     * Unlike the other faces, Main holds no DeckArt, only an integer.
     */
    data class Main(val v: Int) : CardFace
    /** الوجه المقلوب. */
    data class Back(val deck: DeckArt) : CardFace
}
