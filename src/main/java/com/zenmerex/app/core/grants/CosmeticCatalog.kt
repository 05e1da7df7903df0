/*
 * Defines each cosmetic as a fixed value, gathers them in one ordered list, and indexes that list
 * by id. Lookup, defaults and choice all read from that list, so a cosmetic left out of it can't
 * be found by id or offered for choice.
 */
package com.zenmerex.app.core.grants

/** All known cosmetics. */
object CosmeticCatalog {
    val CLASSIC_DECK = Cosmetic(
        "deck:classic", CosmeticKind.Deck, "Классическая", short = "Классика",
    )

    /**
     * Exclusive, so it is offered for choice only when its id is in the owned set.
     */
    val FOUNDER_DECK = Cosmetic(
        "deck:founder", CosmeticKind.Deck, "Полночь",
        exclusive = true, short = "Полночь", note = "колода основателя",
    )

    val ZENMEREX_DECK = Cosmetic(
        "deck:zenmerex", CosmeticKind.Deck, "Колода ZenmeRex", short = "ZenmeRex",
    )

    val GREEN_CLOTH = Cosmetic("cloth:green", CosmeticKind.Cloth, "Зелёное сукно", short = "Зелёное")
    val EMERALD_CLOTH = Cosmetic("cloth:emerald", CosmeticKind.Cloth, "Изумрудное сукно", short = "Изумруд")
    val BURGUNDY_CLOTH = Cosmetic("cloth:burgundy", CosmeticKind.Cloth, "Сукно бордо", short = "Бордо")
    val BLUE_CLOTH = Cosmetic("cloth:blue", CosmeticKind.Cloth, "Синее сукно", short = "Ночное")
    val GRAPHITE_CLOTH = Cosmetic("cloth:graphite", CosmeticKind.Cloth, "Графитовое сукно", short = "Графит")

    /**
     * With no short label given, short equals the title.
     */
    val CLASSIC_DRAUGHTS = Cosmetic(
        "draughts:classic", CosmeticKind.Draughts, "Классика",
        note = "фарфор и чёрный лак",
    )

    val WOOD_DRAUGHTS = Cosmetic(
        "draughts:wood", CosmeticKind.Draughts, "Дерево", note = "клён и орех",
    )

    /**
     * For kind Draughts, choosable returns classic and wood when owned is empty, and all three
     * when owned holds "draughts:gold".
     */
    val GOLD_DRAUGHTS = Cosmetic(
        "draughts:gold", CosmeticKind.Draughts, "Золото",
        exclusive = true, note = "10 побед в шашках",
    )

    val CLASSIC_CHESS = Cosmetic(
        "chess:classic", CosmeticKind.Chess, "Классика",
        note = "фарфор и чёрный лак",
    )

    val WOOD_CHESS = Cosmetic("chess:wood", CosmeticKind.Chess, "Дерево", note = "клён и орех")

    val GOLD_CHESS = Cosmetic(
        "chess:gold", CosmeticKind.Chess, "Золото", exclusive = true, note = "мат за 20 ходов",
    )

    /** Every known cosmetic: decks, cloths, draughts, then chess. */
    val all: List<Cosmetic> = listOf(
        CLASSIC_DECK, FOUNDER_DECK, ZENMEREX_DECK,
        GREEN_CLOTH, EMERALD_CLOTH, BURGUNDY_CLOTH, BLUE_CLOTH, GRAPHITE_CLOTH,
        CLASSIC_DRAUGHTS, WOOD_DRAUGHTS, GOLD_DRAUGHTS,
        CLASSIC_CHESS, WOOD_CHESS, GOLD_CHESS,
    )

    /**
     * associateBy keeps the last entry for a repeated id, so ids in the list must stay unique.
     */
    private val byId = all.associateBy { it.id }

    /** A cosmetic by its id, or null for one this build does not know. */
    fun of(id: String?): Cosmetic? = id?.let(byId::get)

    /** The default cosmetic of each kind. */
    fun defaultOf(kind: CosmeticKind): Cosmetic = when (kind) {
        // The when has no else branch, so a new kind needs its own default here. Every default is
        // non-exclusive, so it is always among the choosable cosmetics of its kind.
        CosmeticKind.Deck -> CLASSIC_DECK
        CosmeticKind.Cloth -> GREEN_CLOTH
        CosmeticKind.Draughts -> CLASSIC_DRAUGHTS
        CosmeticKind.Chess -> CLASSIC_CHESS
    }

    /** Cosmetics of [kind] that can be chosen: the non-exclusive ones and the exclusive ones in [owned]. */
    fun choosable(kind: CosmeticKind, owned: Set<String>): List<Cosmetic> =
        all.filter { it.kind == kind && (!it.exclusive || it.id in owned) }
}
