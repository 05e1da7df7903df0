// Stand-in for the relay server (a server that commands other machines): it is not rebuilt. This file keeps
// the card tables (`/v1/zenmerex/tables`): it stores them and manages seats; the play itself is the app's
// (it sends each change made with the table's own rules as `put`, refused as `stale` when made from an old copy).
// It deals its own tables (dealer "server"): a started table gets a secret seed and its commit, and whenever the
// table's rules wait for the dealer it logs the deal the app's TableRules expect and opens each seat's own cards.
package com.zenmerex.stubs.relay

import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableRules
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class RelayTables(private val relay: Relay) {
    private val store get() = relay.store
    private val tables = linkedMapOf<String, JsonObject>()
    private val seeds = mutableMapOf<String, String>()

    private fun seats(t: JsonObject) = t.list("seats").map { it as? JsonObject ?: obj() }

    /** The seat of [a] at [t] (its index), or null. */
    private fun seatOf(t: JsonObject, a: Account): Int? = seats(t).indexOfFirst { it.text("person") == a.id }.takeIf { it >= 0 }

    private fun sits(t: JsonObject, a: Account) = t.text("by") == a.id || seatOf(t, a) != null

    /** The table as [a] sees it: its own seat as `viewer`, and only that seat's hidden cards. */
    private fun view(t: JsonObject, a: Account): JsonObject {
        val viewer = seatOf(t, a)
        val open = (t.at("open") as? JsonObject)?.filterKeys { it == viewer?.toString() }
        return JsonObject(t + mapOf("viewer" to json(viewer), "open" to JsonObject(open.orEmpty()), "server" to json(true)))
    }

    fun route(c: Call, a: Account, seg: List<String>): JsonElement = synchronized(store) {
        val id = seg.getOrNull(3)
        when {
            id == null && c.method == "GET" -> obj("tables" to tables.values.filter { sits(it, a) }.map { view(it, a) })
            id == null -> create(c, a)
            seg.getOrNull(4) == "op" -> op(c, a, tables[id]?.takeIf { sits(it, a) } ?: throw Refusal(404, "missing"))
            else -> obj("table" to view(tables[id]?.takeIf { sits(it, a) } ?: throw Refusal(404, "table-not-found"), a))
        }
    }

    private fun create(c: Call, a: Account): JsonElement {
        val body = c.body as? JsonObject ?: throw Refusal(400, "bad-body")
        val now = System.currentTimeMillis()
        val seats = seats(body).mapIndexed { i, s ->
            if (i == 0 && s.text("kind") != "assistant") JsonObject(s + mapOf("host" to json(true), "person" to json(a.id))) else s
        }
        val t = JsonObject(body + mapOf("id" to json("tbl_" + randomId(8)), "seats" to JsonArray(seats), "by" to json(a.id),
            "updatedBy" to json(a.id), "createdAt" to json(now), "updatedAt" to json(now)))
        return obj("table" to view(dealt(t).also { tables[it.text("id")!!] = it }, a))
    }

    /** Seat and table management, and `put` of a change the app made; each bumps `updatedAt`. */
    private fun op(c: Call, a: Account, t: JsonObject): JsonElement {
        val now = maxOf(System.currentTimeMillis(), (t.num("updatedAt") ?: 0L) + 1)
        val seats = seats(t).toMutableList()
        val n = c.body.num("seat")?.toInt()
        fun seat(): Int = n?.takeIf { it in seats.indices } ?: throw Refusal(400, "illegal")
        fun host() { if (t.text("by") != a.id) throw Refusal(403, "not_host") }
        var changed: Map<String, JsonElement> = emptyMap()
        if (t.num("closed") != null && c.body.text("op") != "close") throw Refusal(409, "closed")
        when (c.body.text("op")) {
            "start" -> {
                // As the app's TableItem.startNow: the free places go, and at least two must be left to play.
                host(); seats.removeAll { it.flag("pending") == true }
                if (seats.size < 2) throw Refusal(409, "not_seated")
                changed = mapOf("startedAt" to json(now), "waiting" to json(false))
            }
            "hold" -> { host(); changed = mapOf("hold" to json(c.body.flag("hold") ?: (t.flag("hold") != true))) }
            "close", "cancel" -> { host(); changed = mapOf("closed" to json(now)) }
            "startAt" -> { host(); changed = mapOf("startAt" to json(c.body.num("startAt")), "askStart" to json(c.body.flag("askStart"))) }
            "invite" -> {
                host()
                val person = store.accounts.values.firstOrNull { it.id == c.body.text("person") } ?: throw Refusal(404, "person-not-found")
                seats[seat()] = obj("kind" to "human", "person" to person.id, "name" to c.body.text("name"), "invited" to true,
                    "invitedAt" to now, "key" to c.body.text("key"))
                relay.changed(person, null, obj("t" to "update-account", "tables" to true))
            }
            "revoke", "freePlace", "drop" -> { host(); seats[seat()] = obj("kind" to "human") }
            "remind", "timer", "look" -> Unit
            "seat" -> { host(); seats[seat()] = c.body.at("assistant") as? JsonObject ?: throw Refusal(400, "bad-body"); if (t.text("chat") == null) changed = mapOf("chat" to json(c.body.text("chat"))) }
            "addPlace" -> {
                host()
                if (seats.size >= (c.body.num("max") ?: Long.MAX_VALUE)) throw Refusal(409, "full")
                seats += obj("kind" to "human")
            }
            "removePlace" -> { host(); seats.removeAt(seat()) }
            "enter" -> {
                val mine = seatOf(t, a) ?: seats.indexOfFirst { it.text("person") == null && it.text("kind") != "assistant" }
                    .takeIf { it >= 0 } ?: throw Refusal(409, "full")
                seats[mine] = JsonObject(seats[mine] + mapOf("person" to json(a.id), "invited" to json(false), "pending" to json(false)))
            }
            "leave", "back" -> {
                val mine = seatOf(t, a) ?: throw Refusal(403, "not_seated")
                seats[mine] = JsonObject(seats[mine] + ("left" to json(c.body.text("op") == "leave")))
            }
            "put" -> {
                if (c.body.num("base") != t.num("updatedAt")) throw Refusal(409, "stale")
                val next = c.body.at("table") as? JsonObject ?: throw Refusal(400, "bad-body")
                // A viewer only ever sees its own seat's hidden cards: the others' stay as the relay holds them.
                val open = JsonObject((t.at("open") as? JsonObject).orEmpty() + (next.at("open") as? JsonObject).orEmpty())
                changed = next.filterKeys { it !in KEPT } + ("open" to open)
            }
            "say", "act", "resign" -> {
                val entry = JsonObject(c.body as JsonObject + mapOf("seat" to json(seatOf(t, a)), "at" to json(now)))
                val key = if (c.body.text("op") == "say") "chat" else "log"
                changed = mapOf(key to JsonArray(t.list(key) + entry))
            }
            else -> throw Refusal(400, "unknown-op")
        }
        val next = dealt(JsonObject(t + changed + mapOf("seats" to JsonArray(seats), "updatedAt" to json(now), "updatedBy" to json(a.id))))
        saved(next, a)
        return obj("table" to view(next, a))
    }

    private fun saved(next: JsonObject, by: Account?) {
        tables[next.text("id")!!] = next
        store.accounts.values.filter { it != by && sits(next, it) }
            .forEach { relay.sockets.send(it, "ephemeral", obj("type" to "table", "id" to next.text("id"), "updatedAt" to next.num("updatedAt"))) }
    }

    /** Deals what a started table's rules wait for, from its seed; reveals the seed once the table has a result. */
    private fun dealt(t0: JsonObject): JsonObject {
        val id = t0.text("id")!!
        if (t0.flag("waiting") == true || t0.num("closed") != null) return t0
        val seed = seeds.getOrPut(id) { java.util.HexFormat.of().formatHex(java.security.SecureRandom().generateSeed(32)) }
        var t = JsonObject(t0 + ("commit" to json(TableCards.seedCommit(id, seed))))
        fun play() = TableItem(JsonObject(t + ("reveal" to obj("seed" to seed)))).playAll()!!
        var p = play()
        while (p.wait == TableRules.Wait.Dealer && p.brokenAt == null) {
            val d = p.durak
            val s21 = p.twentyOne
            val entry = when {
                d != null && !d.dealt -> {
                    val deck = TableRules.durakDeck(seed, d.opts.deck)
                    var i = 0
                    val full = Durak.applyDeal(d, true, deck.last(), 0, null) { _, _ -> deck[i++] } ?: break
                    val (first, low) = Durak.firstAttacker(full.hands, TableCards.suitOf(deck.last()))
                    obj("d" to "deal", "t" to deck.last(), "first" to first, "low" to low)
                }
                d != null -> obj("d" to "draw")
                s21?.hands == null -> obj("d" to "hand")
                else -> obj("d" to "card", "s" to s21.turn, "c" to TableRules.mainDeck(seed, s21.set)[s21.drawn])
            }
            t = JsonObject(t + ("log" to JsonArray(t.list("log") + JsonObject(entry + ("at" to json(System.currentTimeMillis()))))))
            p = play()
        }
        val open = (t.at("open") as? JsonObject).orEmpty().toMutableMap()
        p.dealt.forEachIndexed { i, cards ->
            open["$i"] = JsonObject((open["$i"] as? JsonObject).orEmpty() + ("cards" to json(cards)))
        }
        val reveal = if (t.at("result") is JsonObject) mapOf("reveal" to obj("seed" to seed)) else emptyMap()
        return JsonObject(t + ("open" to JsonObject(open)) + reveal)
    }

    /** The computer [machine] plays the turns of its assistants at table [id]: the first move the rules allow, said in the table's own words for it. */
    fun playAssistants(id: String, machine: String): Int = synchronized(store) {
        var played = 0
        while (true) {
            val t = tables[id] ?: break
            val table = TableItem(t)
            val all = TableItem(JsonObject(t + ("reveal" to obj("seed" to (seeds[id] ?: break))))).playAll()
            val seat = (all?.wait as? TableRules.Wait.Seat)?.seat ?: break
            if (table.seats.getOrNull(seat)?.assistant?.substringBefore('/') != machine) break
            val (move, say) = TableRules.legal(table.play(seat), seat).firstOrNull() ?: break
            val done = table.act(seat, move, table.log.size, System.currentTimeMillis(), "computer", say) as? TableItem.Change.Done ?: break
            val now = maxOf(System.currentTimeMillis(), (t.num("updatedAt") ?: 0L) + 1)
            saved(dealt(JsonObject(done.table.json + t.filterKeys { it in KEPT && it != "updatedAt" } + ("updatedAt" to json(now)))), null)
            played++
        }
        played
    }

    companion object {
        /** What the relay itself keeps on a table, whatever a `put` sends. */
        private val KEPT = setOf("id", "by", "createdAt", "updatedAt", "updatedBy", "viewer", "server", "seats")
    }
}

