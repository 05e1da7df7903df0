package com.zenmerex.app.core.grants

/** The deck, cloth and board pieces shown for a game. */
data class ShownLook(
    val deck: Cosmetic,
    val cloth: Cosmetic,
    val draughts: Cosmetic = CosmeticCatalog.CLASSIC_DRAUGHTS,
    val chess: Cosmetic = CosmeticCatalog.CLASSIC_CHESS,
) {
    /** The body of the id of the piece set for a draughts or chess board, after its ':' prefix. */
    fun setOf(draughtsBoard: Boolean): String =
        (if (draughtsBoard) draughts else chess).id.substringAfter(':')

    /**
     * DEFAULT names only deck and cloth; draughts and chess keep their classic defaults.
     */
    companion object {
        /** The plain base look. */
        val DEFAULT = ShownLook(CosmeticCatalog.CLASSIC_DECK, CosmeticCatalog.GREEN_CLOTH)
    }
}
