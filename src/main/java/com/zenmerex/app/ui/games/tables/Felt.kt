/*
 * Holds the four color shades of a table cloth, along with eight ready presets. The companion's of
 * turns a cosmetic catalog id into one of five of those presets and returns null for anything
 * else. Callers must therefore supply their own default, unlike the deck lookup, which falls back
 * to Classic.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.grants.CosmeticCatalog

/**
 * ألوان قماش الطاولة، أربع درجات.
 */
class Felt(
    val a: Color,
    val b: Color,
    val c: Color,
    val d: Color,
) {
    /**
     * Dark, Sage and Lamp are never returned by of, so they can only be reached by naming them
     * directly.
     */
    companion object {
        val Green = Felt(Color(0xFF3FC56A), Color(0xFF22A04F), Color(0xFF127A3A), Color(0xFF0A5427))
        val Emerald = Felt(Color(0xFF1FA37A), Color(0xFF13805F), Color(0xFF0B5E45), Color(0xFF063B2B))
        val Wine = Felt(Color(0xFFC2384E), Color(0xFF9A2338), Color(0xFF701628), Color(0xFF460B18))
        val Navy = Felt(Color(0xFF3D6FD1), Color(0xFF2A54AA), Color(0xFF1B3B7E), Color(0xFF0F234E))
        val Graphite = Felt(Color(0xFF4A4F57), Color(0xFF373B42), Color(0xFF26292E), Color(0xFF16181B))
        val Dark = Felt(Color(0xFF1E5A42), Color(0xFF164632), Color(0xFF0F3324), Color(0xFF08201A))
        val Sage = Felt(Color(0xFFA8DBB8), Color(0xFF8CCB9F), Color(0xFF6FB487), Color(0xFF5A9E73))
        val Lamp = Felt(Color(0xFF46C873), Color(0xFF24A050), Color(0xFF137A3B), Color(0xFF09451F))

        /**
         * القماش المقابل لمعرّف في [CosmeticCatalog]، أو `null` إن لم يكن قماشاً.
         */
        fun of(id: String?): Felt? = when (id) {
            CosmeticCatalog.GREEN_CLOTH.id -> Green
            CosmeticCatalog.EMERALD_CLOTH.id -> Emerald
            // The burgundy cloth id yields Wine, and the blue cloth id below it yields Navy.
            CosmeticCatalog.BURGUNDY_CLOTH.id -> Wine
            CosmeticCatalog.BLUE_CLOTH.id -> Navy
            CosmeticCatalog.GRAPHITE_CLOTH.id -> Graphite
            else -> null
        }
    }
}
