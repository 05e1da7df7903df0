package com.zenmerex.app.core.grants

/**
 * Resolve a seat's look into the cosmetics to show. A piece that is unknown,
 * of the wrong kind, or exclusive without a grant the book accepts falls back
 * to the default for its kind; a seat with no look falls back whole.
 */
public suspend fun GrantBook.shown(look: SeatLook?, account: String): ShownLook {
    if (look == null) {
        return ShownLook.DEFAULT
    }
    // Each slot resolves on its own, so one rejected piece leaves the others as picked.
    return ShownLook(
        shownPick(look, this, account, look.cards, CosmeticKind.Deck),
        shownPick(look, this, account, look.cloth, CosmeticKind.Cloth),
        shownPick(look, this, account, look.draughts, CosmeticKind.Draughts),
        shownPick(look, this, account, look.chess, CosmeticKind.Chess),
    )
}

private suspend fun shownPick(
    look: SeatLook,
    book: GrantBook,
    account: String,
    key: String?,
    kind: CosmeticKind,
): Cosmetic {
    // A key naming a piece of another kind, such as a cloth key in the deck slot, is treated like
    // an unknown key.
    val cosmetic = CosmeticCatalog.of(key)
        ?.takeIf { it.kind == kind }
        ?: return CosmeticCatalog.defaultOf(kind)
    if (!cosmetic.exclusive) {
        // A non-exclusive piece needs no grant.
        return cosmetic
    }
    // Honoured only if one of the seat's notes is for exactly this piece
    // and the book accepts it for this account.
    val honoured = look.grants.any { note ->
        val parsed = GrantTokens.read(note)
        // Notes that fail to parse or name another piece are skipped before the book is asked.
        parsed != null &&
            parsed.item == cosmetic.id &&
            book.check(note, account, cosmetic.id) != null
    }
    return if (honoured) cosmetic else CosmeticCatalog.defaultOf(kind)
}
