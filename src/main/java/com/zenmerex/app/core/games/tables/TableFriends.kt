/*
 * Moves table-game state between dialog metadata, JSON and app objects. mirrorOf reads a shared
 * table from metadata and decrypts only the viewer's own hidden cards. Invite builds invitation
 * JSON, and Invite.from reads it back with lenient defaults. move, moveText and signed compose a
 * move, turn it into a fixed line-per-field text and sign that text. The signature can only be
 * checked if the other side rebuilds the same text. The remaining functions produce display
 * strings.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.games.tables.TableRules.Kind
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.text.ruPlural
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object TableFriends {

    /**
     * Key under which mirrorOf finds the table object inside dialog metadata.
     */
    const val MIRROR_META: String = "homeagentTableV1"

    const val MOVE_META: String = "zenmerexTableMove"

    const val INVITE_META: String = "zenmerexTableInvite"

    data class Invite(
        val table: String,
        val session: String,
        val game: Kind,
        val rules: String,
        val seats: Int,
        val seated: Int,
        val names: List<String>,
        val timer: Int,
        val host: String,
        val hostName: String? = null,
        val people: List<String?> = emptyList(),
        val at: Long? = null,
    ) {
        /**
         * True only when session is exactly "server".
         */
        val server: Boolean get() = session == "server"

        /**
         * hostName, people and at are written only when present. Null entries in people are
         * written as empty strings, which from turns back into null, so a round trip keeps them.
         */
        fun json(): JsonObject {
            val d = mutableMapOf<String, JsonElement>(
                "table" to JsonPrimitive(table),
                "session" to JsonPrimitive(session),
                "game" to JsonPrimitive(game.key),
                "rules" to JsonPrimitive(rules),
                "seats" to JsonPrimitive(seats),
                "seated" to JsonPrimitive(seated),
                "names" to JsonArray(names.map(::JsonPrimitive)),
                "timer" to JsonPrimitive(timer),
                "host" to JsonPrimitive(host),
            )
            hostName?.let { d["hostName"] = JsonPrimitive(it) }
            if (people.isNotEmpty()) d["people"] = JsonArray(people.map { JsonPrimitive(it ?: "") })
            at?.let { d["at"] = JsonPrimitive(it) }
            return JsonObject(d)
        }

        companion object {
            /**
             * 900_000 ms is 15 minutes.
             */
            const val NO_ANSWER_MS: Long = 900_000L

            /**
             * 86_400_000 ms is 24 hours.
             */
            const val STALE_MS: Long = 86_400_000L

            /**
             * Returns null when e is not an object, when table or session is missing, or when game
             * is absent or unknown to Kind.of. Other missing fields default to seats 2, seated 1,
             * timer 0 and empty rules and host. Blank names become null.
             */
            fun from(e: JsonElement?): Invite? {
                val o = e.obj ?: return null
                val table = o["table"].str ?: return null
                val session = o["session"].str ?: return null
                val game = Kind.of(o["game"].str) ?: return null
                return Invite(
                    table = table,
                    session = session,
                    game = game,
                    rules = o["rules"].str ?: "",
                    seats = o["seats"].long?.toInt() ?: 2,
                    seated = o["seated"].long?.toInt() ?: 1,
                    names = o["names"].arr?.mapNotNull(JsonElement::str).orEmpty(),
                    timer = o["timer"].long?.toInt() ?: 0,
                    host = o["host"].str ?: "",
                    hostName = o["hostName"].str?.takeIf(String::isNotBlank),
                    people = o["people"].arr.orEmpty().map { it.str?.takeIf(String::isNotBlank) },
                    at = o["at"].long,
                )
            }
        }
    }

    /** Стол из метаданных диалога; закрытые карты своего места расшифровываются ключом из `openKey`. */
    fun mirrorOf(
        metadata: JsonObject?,
        sessionId: String,
        me: String?,
        openKey: (String) -> ByteArray?,
    ): TableItem? {
        val m = metadata?.get(MIRROR_META).obj ?: return null
        val t = m["table"].obj ?: return null
        val seats = t["seats"].arr.orEmpty()
        // The viewer's seat is the first seat whose person is me; failing that, a seat inviting me
        // with pending true. Example: seats [{person:"a"},{invited:"b",pending:true}] with me "b"
        // gives 1. A null me gives no viewer.
        val viewer = me?.let { mid -> seats.indexOfFirst { it.obj?.get("person").str == mid }.takeIf { it >= 0 }
            ?: seats.indexOfFirst { it.obj?.get("invited").str == mid && it.obj?.get("pending").bool == true }.takeIf { it >= 0 } }
        var open: Map<String, JsonElement> = t["open"].obj ?: emptyMap()
        if (viewer != null) {
            // Entries in open are keyed by seat index as a string. sealed carries k, which is
            // handed to openKey, and c, the ciphertext. If no key comes back or the plaintext has
            // no cards, the entry stays as received.
            val sealed = open[viewer.toString()].obj?.get("sealed").obj
            val cards = sealed?.get("k")?.str?.let { openKey(it) }?.let { key ->
                sealed["c"].str?.let { ContentCipher.Aes(key).decrypt(it) }.obj?.get("cards").arr
            }
            // The decrypted entry holds only cards; the sealed block is dropped for this seat.
            if (cards != null) open = open + (viewer.toString() to JsonObject(mapOf("cards" to cards)))
        }
        // Map addition overrides any open, session or viewer already in the table object before it
        // is parsed.
        val t2 = t + buildMap<String, JsonElement> {
            put("open", JsonObject(open))
            put("session", JsonPrimitive(sessionId))
            if (viewer != null) put("viewer", JsonPrimitive(viewer))
        }
        return TableItem.from(JsonObject(t2))
    }

    /**
     * Null-valued fields are left out. A field named k or person replaces the values put before
     * the loop.
     */
    fun move(k: String, person: String, vararg fields: Pair<String, JsonElement?>): JsonObject {
        val kept = buildMap<String, JsonElement> {
            put("k", JsonPrimitive(k)); put("person", JsonPrimitive(person))
            for ((key, value) in fields) if (value != null) put(key, value)
        }
        return JsonObject(kept)
    }

    private fun moveTextHash(text: String): String = B64.encUrl(Crypto.sha256(text.encodeToByteArray()))

    /**
     * Lines always come in this order after a version tag. A missing value becomes empty after its
     * prefix, so an absent field and an empty string sign identically. Free text (text, name,
     * look, with.name) is replaced by a base64url SHA-256, so it always fits on one line. Example:
     * deck ["6S","7H"] gives "deck:6S,7H".
     */
    fun moveText(table: String, localId: String, move: JsonObject): String {
        val fields = buildList {
            add("zenmerex-table-move/1")
            add("table:$table")
            add("localId:$localId")
            add("person:${move["person"].str ?: ""}")
            add("as:${move["as"].str ?: ""}")
            add("k:${move["k"].str ?: ""}")
            add("a:${move["a"].str ?: ""}")
            add("n:${move["n"].long?.toString() ?: ""}")
            add("text:${move["text"].str?.let(::moveTextHash) ?: ""}")
            add("kind:${move["kind"].str ?: ""}")
            add("name:${move["name"].str?.let(::moveTextHash) ?: ""}")
            add("key:${move["key"].str ?: ""}")
            add("look:${move["look"].str?.let(::moveTextHash) ?: ""}")
            add("deck:${move["deck"].arr.orEmpty().mapNotNull(JsonElement::str).joinToString(",")}")
            add("with:${
                move["with"].obj?.let { w ->
                    listOf(
                        w["assistant"].str ?: "", moveTextHash(w["name"].str ?: ""),
                        w["agent"].str ?: "", w["key"].str ?: "",
                    ).joinToString("|")
                } ?: ""
            }")
        }
        // Fields are joined with line breaks. A break inside a value would blur where one field
        // ends and the next begins, so such a move is refused.
        if (fields.any { '\n' in it || '\r' in it }) throw IllegalArgumentException("a signed field with a line break")
        return fields.joinToString("\n")
    }

    /**
     * sig is not among moveText's fields, so the signed object produces the same text as the
     * unsigned move. Any earlier sig is replaced.
     */
    fun signed(move: JsonObject, table: String, localId: String, secret: ByteArray): JsonObject {
        val sig = B64.encUrl(Crypto.contentSign(secret, moveText(table, localId, move).encodeToByteArray()))
        return JsonObject(move + Pair("sig", JsonPrimitive(sig)))
    }

    /**
     * Returns null when no seat is the host or the host seat has no person. Only seats that are
     * not pending and have a name count as seated. people takes each of those seats' person,
     * falling back to its assistant.
     */
    fun inviteOf(t: TableItem, session: String): Invite? {
        val host = t.seats.firstOrNull { it.host } ?: return null
        val hostPerson = host.person ?: return null
        val names = t.seats.filter { !it.pending && it.name != null }
        return Invite(
            table = t.id,
            session = session,
            game = t.kind,
            rules = rulesLine(t),
            seats = t.seats.size,
            seated = names.size,
            names = names.mapNotNull { it.name },
            timer = t.timer,
            host = hostPerson,
            hostName = host.name,
            people = names.map { it.person ?: it.assistant },
        )
    }

    /**
     * Unreadable options fall back to 3 wins for TwentyOne and default Durak.Options. ruPlural
     * chooses among the three Russian forms for the seat count.
     */
    fun rulesLine(t: TableItem): String = when (t.kind) {
        Kind.TwentyOne -> "До ${TwentyOne.options(t.options)?.setsToWin ?: 3} побед · ${t.seats.size} ${ruPlural(t.seats.size, "место", "места", "мест")}"
        Kind.Durak -> {
            val o = Durak.options(t.options) ?: Durak.Options()
            val m = if (o.transfer) "Переводной" else "Подкидной"
            "$m · ${o.deck} · ${t.seats.size} ${ruPlural(t.seats.size, "место", "места", "мест")}"
        }
        Kind.Chess -> "Шахматы · вдвоём"
        Kind.Draughts -> "Русские шашки · вдвоём"
    }

    /** Короткий код стола для ненавязчивой надписи. */
    fun shortLink(table: String): String {
        // Only the last four letters or digits are kept, uppercased: "ab-12cd" becomes "…/t/12CD".
        // Shorter ids give fewer characters.
        val t = table.filter { it.isLetterOrDigit() }
        return "…/t/" + t.takeLast(4).uppercase()
    }

    /**
     * Any unrecognised move kind gets the generic "Хожу".
     */
    fun moveWords(k: String): String = when (k) {
        "say" -> "Говорю за столом"
        "join" -> "Сажусь за стол"
        "leave" -> "Встаю из-за стола"
        "decline" -> "Не смогу сесть за стол"
        else -> "Хожу"
    }
}
