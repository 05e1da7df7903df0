package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.Picked
import kotlin.coroutines.cancellation.CancellationException

/**
 * Apply the picks to consecutive free seats.
 * Assistants are seated directly; people are invited.
 * Per-pick errors are reported through [onFailed], not fatal.
 */
internal suspend fun inviteSeats(
    picked: List<Picked>,
    free: List<Int>,
    client: HappierClient,
    view: TableView,
    onFailed: (String) -> Unit,
) {
    // Friends are only loaded when a person is picked; a failed load
    // leaves them null so person picks report a connection problem while
    // assistant picks still work.
    val needFriends = picked.any { it.person != null }
    val friends = if (needFriends) {
        runCatching { client.friends() }.getOrNull()
    } else emptyList()
    // zip stops at the shorter list, so picks beyond the free seats are dropped without calling
    // onFailed: three picks and two seats handle only the first two.
    picked.zip(free).forEach { (pick, seat) ->
        try {
            val assistant = pick.assistant
            if (assistant != null) {
                val id = assistantSeat(client, assistant)
                    ?: error("${assistant.name} не может сесть за стол: ассистент не на компьютере")
                // An existing invite on the seat is revoked before seating.
                if (view.seat(seat).invited != null) TablePlay.revoke(client, view.table.id, seat)
                val res = TablePlay.seatAssistant(
                    client, view.table.id, seat, id, assistant.session.id,
                )
                // A refusal comes after any revoke above has run, so the earlier invite stays
                // revoked.
                if (res is TableItem.Change.Refused) error("${assistant.name} уже за столом")
            } else {
                if (friends == null) error("Не получилось позвать ${pick.title} — проверьте связь")
                val person = friends.firstOrNull { it.id == pick.person?.id }
                    ?: error("${pick.title} пока не в друзьях — позовите по ссылке")
                // Inviting a different person revokes the earlier invite.
                if (view.seat(seat).invited != null &&
                    view.seat(seat).invited != person.id
                ) TablePlay.revoke(client, view.table.id, seat)
                TablePlay.invite(client, view.table.id, seat, person)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Each error() above throws with its message shown as is; the fallback covers
            // exceptions without one, and the loop goes on to the next pick.
            onFailed(e.message ?: "Не получилось позвать ${pick.title}")
        }
    }
}
