package com.zenmerex.app.core.grants

/** The four wardrobe positions. */
enum class CosmeticKind(val key: String) { Deck("deck"), Cloth("cloth"), Draughts("draughts"), Chess("chess") }
