package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.nowMs
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every action at a card table. The relay keeps and deals the table ([HappierClient.tables]); each
 * action is one op that it answers with the table as it then stands. The rules are checked here
 * first where the table's own methods can tell, and the computers of the seated assistants are told
 * (machine RPC [GamePlay.TURN_RPC]) after every change, so they play their turns.
 */
object TablePlay {
    /** A table with an assistant needs the assistant's computer online. */
    class NoComputer(message: String = "Ассистент играет на вашем компьютере — включите его и попробуйте ещё раз") :
        Exception(message)

    /** The table as this device knows it, fetched from the relay when it isn't known yet. */
    suspend fun tableNow(client: HappierClient, id: String): TableItem? {
        client.tables.table(id)?.let { return it }
        client.tables.refresh(id)
        return client.tables.table(id)
    }

    /** Opens a table and returns its id; the rules refuse seats, options or a deck that don't fit. */
    suspend fun begin(
        client: HappierClient,
        kind: TableRules.Kind,
        seats: List<JsonObject>,
        options: Map<String, JsonElement>,
        deck: List<String>? = null,
        chat: String? = null,
        waiting: Boolean = false,
    ): String {
        val draft = TableItem.new(UUID.randomUUID().toString(), kind, seats, TableLinks.SERVER, nowMs(), options, deck, chat, waiting)
            ?: error("Такой стол правила не допускают")
        // An assistant's seat names its computer before the '/'; that computer must be online.
        val online = client.machines.value.values.filter { it.active && !it.revoked }.map { it.id }.toSet()
        if (draft.seats.any { s -> s.assistant?.substringBefore('/')?.let { it !in online } == true }) throw NoComputer()
        val table = client.tables.create(JsonObject(draft.json.filterKeys { it in CREATE_KEYS }))
        tellLater(client, table.id)
        return table.id
    }

    /**
     * The player's lobby of [kind]: a replay of [prior] with the same seats, the player's open
     * table [mine] when it is still waiting, or a new one with the host and one free place.
     */
    suspend fun lobbyFor(
        client: HappierClient,
        kind: TableRules.Kind,
        clock: Int,
        mine: TableItem?,
        prior: TableItem? = null,
        brainAt: ((String) -> Pair<JsonObject, String>?)? = null,
    ): String {
        if (prior == null && mine != null && mine.waiting && !mine.started && !mine.ghost) return mine.id
        val host = ServerTables.seat("human", host = true, name = client.me.value?.firstName)
        val others = prior?.seats?.drop(1)?.map { s ->
            // An assistant sits again when brainAt still finds it; people get a free place to be asked to.
            s.assistant?.let { a -> brainAt?.invoke(a)?.first }
                ?: ServerTables.seat(s.kind.ifEmpty { "human" }, pending = true)
        } ?: listOf(ServerTables.seat("human", pending = true))
        val options = buildMap<String, JsonElement> {
            prior?.options?.forEach { (k, v) -> if (v is Number) put(k, JsonPrimitive(v)) else if (v is String) put(k, JsonPrimitive(v)) }
            put("timer", JsonPrimitive(clock))
        }
        return begin(client, kind, listOf(host) + others, options, chat = prior?.chat, waiting = true)
    }

    /** A lobby of [kind] with [person] asked to the second place. */
    suspend fun lobbyWith(client: HappierClient, kind: TableRules.Kind, person: People.Person): String {
        val id = lobbyFor(client, kind, 0, null)
        invite(client, id, 1, person)
        return id
    }

    suspend fun start(client: HappierClient, id: String): TableItem.Change = op(client, id, "start")

    suspend fun hold(client: HappierClient, id: String): TableItem.Change = op(client, id, "hold")

    suspend fun close(client: HappierClient, id: String): TableItem.Change = op(client, id, "close")

    suspend fun cancel(client: HappierClient, id: String): TableItem.Change = op(client, id, "cancel")

    /** Sets the start time of a waiting table, or, with [askStart], asks to start as soon as it is full. */
    suspend fun setStartAt(client: HappierClient, id: String, startAt: Long?, askStart: Boolean = false): TableItem.Change =
        op(client, id, "startAt", "startAt" to startAt, "askStart" to askStart.takeIf { it })

    suspend fun invite(client: HappierClient, id: String, seat: Int, person: People.Person): TableItem.Change =
        op(client, id, "invite", "seat" to seat, "person" to person.id, "name" to person.firstName, "key" to person.contentPublicKey)

    suspend fun revoke(client: HappierClient, id: String, seat: Int): TableItem.Change = op(client, id, "revoke", "seat" to seat)

    suspend fun remind(client: HappierClient, id: String, seat: Int): TableItem.Change = op(client, id, "remind", "seat" to seat)

    suspend fun seatAssistant(client: HappierClient, id: String, seat: Int, assistant: JsonObject, chat: String): TableItem.Change {
        val machine = assistant["assistant"].let { (it as? JsonPrimitive)?.content }?.substringBefore('/')
        if (machine != null && client.machines.value[machine]?.active != true) throw NoComputer()
        return op(client, id, "seat", "seat" to seat, "assistant" to assistant, "chat" to chat)
    }

    suspend fun addPlace(client: HappierClient, id: String, max: Int): TableItem.Change = op(client, id, "addPlace", "max" to max)

    suspend fun removePlace(client: HappierClient, id: String, seat: Int): TableItem.Change = op(client, id, "removePlace", "seat" to seat)

    suspend fun freePlace(client: HappierClient, id: String, seat: Int): TableItem.Change = op(client, id, "freePlace", "seat" to seat)

    /** Hands an away player's place to a stand-in. */
    suspend fun dropSeat(client: HappierClient, id: String, seat: Int): TableItem.Change = op(client, id, "drop", "seat" to seat)

    /** Plays the timer's move for [seat] whose time ran out; the relay refuses it too soon ("too_soon"). */
    suspend fun timerMove(client: HappierClient, id: String, seat: Int): TableItem.Change = op(client, id, "timer", "seat" to seat)

    /** Takes this account's place at [table]. */
    suspend fun join(client: HappierClient, table: TableItem): TableItem.Change = op(client, table.id, "enter")

    /** Takes a place at the table a link names; the link's secret proves the invitation. */
    suspend fun joinByLink(client: HappierClient, link: TableLinks.Link): TableItem.Change {
        val me = client.me.value?.id ?: error("Нет входа в аккаунт")
        val move = TableFriends.move("enter", me, "name" to client.me.value?.firstName?.let(::JsonPrimitive))
        val localId = UUID.randomUUID().toString()
        val proved = link.secret?.let { TableLinks.prove(move, link.table, localId, it) } ?: move
        return op(client, link.table, "enter", "localId" to localId, "move" to proved, "lookup" to link.secret?.let(TableLinks::lookup))
    }

    /** A move of this account's own place (leave, back ...), queued when the relay can't be reached. */
    suspend fun friendMove(client: HappierClient, table: TableItem, k: String): TableItem.Change {
        val me = client.me.value?.id ?: error("Нет входа в аккаунт")
        return op(client, table.id, k, "localId" to UUID.randomUUID().toString(), "move" to TableFriends.move(k, me))
    }

    /**
     * Changes a table by one of its own methods: the method checks the rules on the table as this
     * device has it, and what it made is sent with the time of the table it was made from.
     */
    suspend fun change(client: HappierClient, id: String, f: (TableItem) -> TableItem.Change): TableItem.Change {
        val table = tableNow(client, id) ?: return TableItem.Change.Refused("missing")
        val made = f(table)
        if (made !is TableItem.Change.Done) return made
        return op(client, id, "put", "table" to made.table.json, "base" to table.updatedAt)
    }

    /** Tells the dealer of the table that it changed; the relay deals its own tables. */
    suspend fun tellDealer(client: HappierClient, id: String) {
        val dealer = tableNow(client, id)?.dealer?.takeIf { it.isNotEmpty() && it != TableLinks.SERVER } ?: return
        rpc(client, dealer, id)
    }

    /** Asks the computer of every assistant at the table to look at it and play its turn. */
    suspend fun tellAssistants(client: HappierClient, id: String) {
        val table = tableNow(client, id) ?: return
        val machines = table.seats.mapNotNull { it.assistant?.substringBefore('/')?.takeIf(String::isNotBlank) }.toSet()
        for (m in machines) rpc(client, m, id)
    }

    private suspend fun rpc(client: HappierClient, machine: String, id: String) {
        try {
            client.machineRpc(machine, GamePlay.TURN_RPC, jsonOf("tableId" to id), 15_000L)
        } catch (e: Throwable) {
            AppLog.w("Tables", "the computer of the table $id was not told; it looks itself in a few minutes", e)
        }
    }

    private fun tellLater(client: HappierClient, id: String) {
        client.scope.launch { tellDealer(client, id); tellAssistants(client, id) }
    }

    private suspend fun op(client: HappierClient, id: String, op: String, vararg fields: Pair<String, Any?>): TableItem.Change =
        client.tables.op(id, ServerTables.body(op, *fields)).also { if (it is TableItem.Change.Done) tellLater(client, id) }

    /** What a new table's body carries to the relay; it sets the id, times and authors itself. */
    private val CREATE_KEYS = setOf("v", "game", "rules", "options", "seats", "dealer", "open", "log", "chat", "waiting")
}
