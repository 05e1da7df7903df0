/*
 * Describes how a card deck is painted: face, edge and ink colors, an optional gold accent, the
 * back with its lines, the rim, the emblem and the shade for red marks. The companion holds three
 * ready palettes and maps a cosmetic catalog id to one of them, so a stored id becomes a full set
 * of colors in one call.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.grants.CosmeticCatalog

/**
 * **ألوان الورقة.**
 */
class DeckArt(
    /** خلفية الورقة الرئيسية. */
    val face: Color,
    val face2: Color,
    val edge: Color,
    val ink: Color,
    val gold: Color?,
    /** ظهر الورقة. */
    val back: Color,
    val back2: Color,
    /** خطوط الظهر. */
    val backLine: Color,
    /** إطار الورقة. */
    val rim: Color,
    /** رمز وسط الظهر. */
    val emblem: Color,

    /** لون الأشكال الحمراء. */
    val red: Color = Color(0xFFD3243B),
) {
    /**
     * The presets are single shared instances. DeckArt is not a data class, so two palettes
     * compare equal only when they are the same instance.
     */
    companion object {
        /** الورق الأبيض. */
        val Classic = DeckArt(
            face = Color.White,
            face2 = Color(0xFFF3F1EC),
            edge = Color(0xFFE2DED6),
            ink = Color(0xFF1E1B2C),
            gold = null,
            back = Color(0xFFB3202F),
            back2 = Color(0xFF7E1220),
            backLine = Color.White.copy(alpha = .17f),
            rim = Color.White,
            emblem = Color.White,
        )

        /**
         * **«الورق الليلي»**.
         */
        val Night = DeckArt(
            face = Color(0xFF1D1A28),
            face2 = Color(0xFF0F0D17),
            edge = Color(0xFFC9A24E),
            ink = Color(0xFFE9C46A),
            gold = Color(0xFFE9C46A),
            back = Color(0xFF16131F),
            back2 = Color(0xFF07060B),
            backLine = Color(0xFFE9C46A).copy(alpha = .20f),
            rim = Color(0xFFC9A24E),
            emblem = Color(0xFFE9C46A),
            red = Color(0xFFFF6A63),
        )


        /**
         * **«ورق ZenmeRex»**.
         */
        val ZenmeRex = DeckArt(
            face = Color.White,
            face2 = Color(0xFFF1F4FA),
            edge = Color(0xFFDCE3EE),
            ink = Color(0xFF1B2233),
            gold = null,
            back = Color(0xFF1E6BFF),
            back2 = Color(0xFF0A3BB0),
            backLine = Color.White.copy(alpha = .18f),
            rim = Color.White,
            emblem = Color.White,
        )

        /**
         * This never returns null. A null id, or any id that matches neither catalog deck, falls
         * through to Classic, so of(null) gives Classic.
         */
        fun of(id: String?) = when (id) {
            CosmeticCatalog.FOUNDER_DECK.id -> Night
            CosmeticCatalog.ZENMEREX_DECK.id -> ZenmeRex
            else -> Classic
        }
    }
}
