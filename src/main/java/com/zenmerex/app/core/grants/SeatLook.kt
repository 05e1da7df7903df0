package com.zenmerex.app.core.grants

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A player's seat appearance: the chosen cosmetic id per slot plus the grant
 * tokens that back the exclusive ones.
 */
data class SeatLook(
    val cards: String? = null, // a deck item id
    val cloth: String? = null, // a cloth item id
    val grants: List<String> = emptyList(), // the player's signed grant tokens, as-is
    val draughts: String? = null, // a draughts men-skin item id
    val chess: String? = null, // a chess men-set item id
) {
    companion object {
        const val GRANTS_MAX = 6 // cap the shared grants

        /**
         * Decode a seat's look JSON. Not an object, or no valid slot -> null; a slot whose
         * id is not an item of its kind -> that slot null. `grants` are kept as token
         * strings only (non-empty, at most MAX_CHARS), capped at GRANTS_MAX.
         */
        fun from(e: JsonElement?): SeatLook? {
            val o = e.obj ?: return null
            val cards = item(o, "cards", CosmeticKind.Deck)
            val cloth = item(o, "cloth", CosmeticKind.Cloth)
            val draughts = item(o, "draughts", CosmeticKind.Draughts)
            val chess = item(o, "chess", CosmeticKind.Chess)
            // A look with grants but no valid slot is treated as no look at all.
            if (cards == null && cloth == null && draughts == null && chess == null) return null
            // Non-string or oversized entries are dropped before the cap, so they do not use up
            // any of the six places. The tokens are not verified here.
            val grants = (o["grants"].arr ?: emptyList())
                .mapNotNull { it.str?.takeIf { s -> s.isNotEmpty() && s.length <= GrantTokens.MAX_CHARS } }
                .take(GRANTS_MAX)
            return SeatLook(cards, cloth, grants, draughts, chess)
        }

        // Keep a field only if its id is a valid item of the kind for that slot.
        private fun item(o: kotlinx.serialization.json.JsonObject, key: String, kind: CosmeticKind): String? {
            val id = o[key].str ?: return null
            // The id must also belong to this slot's kind. For example, a "cloth:…" id in `cards`
            // is dropped.
            return id.takeIf { GrantTokens.isItem(it) && it.startsWith("${kind.key}:") }
        }
    }

    /**
     * Null slots and empty grants are omitted. An entirely empty look serializes to {}, which
     * from() reads back as null.
     */
    fun toJson(): JsonObject = buildJsonObject {
        cards?.let { put("cards", it) }
        cloth?.let { put("cloth", it) }
        draughts?.let { put("draughts", it) }
        chess?.let { put("chess", it) }
        if (grants.isNotEmpty()) put("grants", JsonArray(grants.map { JsonPrimitive(it) }))
    }

    /**
     * Wear [c] and return the new look: its slot set to [c], any grant for an
     * item of the same kind dropped, and — if [c] is exclusive and [grant] is
     * given — that grant appended.
     */
    fun with(c: Cosmetic, grant: String?): SeatLook {
        // Grants are only sorted by kind here, so an unverified read is enough. An unreadable
        // token matches no kind and is kept.
        val inKind = { g: String -> GrantTokens.read(g)?.item?.startsWith("${c.kind.key}:") == true }
        val kept = grants.filterNot(inKind)
        // Wearing a non-exclusive item still drops that kind's old grant, and [grant] is then
        // ignored. GRANTS_MAX is not applied here.
        val nextG = if (c.exclusive && grant != null) kept + listOf(grant) else kept
        return when (c.kind) {
            CosmeticKind.Deck -> copy(cards = c.id, grants = nextG)
            CosmeticKind.Cloth -> copy(cloth = c.id, grants = nextG)
            CosmeticKind.Draughts -> copy(draughts = c.id, grants = nextG)
            CosmeticKind.Chess -> copy(chess = c.id, grants = nextG)
        }
    }

    // Keep a slot's id unless it is an exclusive item that the map no longer holds.
    private fun Map<String, String>.keep(id: String?): String? =
        id?.takeIf { CosmeticCatalog.of(it)?.exclusive != true || containsKey(it) }

    /**
     * Re-check the look against [own] (item id -> the holder's grant token):
     * exclusive items no longer held are cleared, and `grants` becomes the
     * tokens of the kept exclusive items.
     */
    fun refreshed(own: Map<String, String>): SeatLook {
        // Ids the catalog doesn't know count as non-exclusive and are kept.
        val c = own.keep(cards)
        val l = own.keep(cloth)
        val d = own.keep(draughts)
        val ch = own.keep(chess)
        // Grants are rebuilt only from [own], in the order cards, cloth, draughts, chess. Any
        // previous tokens are discarded.
        val g = listOf(c, l, d, ch).filterNotNull()
            .filter { CosmeticCatalog.of(it)?.exclusive == true }
            .mapNotNull { own[it] }
        return SeatLook(
            cards = c, cloth = l, grants = g,
            draughts = d, chess = ch,
        )
    }
}
