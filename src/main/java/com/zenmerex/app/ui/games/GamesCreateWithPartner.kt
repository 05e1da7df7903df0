package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Opens a table of [kind] with the friend [personId] asked to it (the sheet "Сыграть с …");
 * [onCreated] gets [sid] of the new table's id, a failure goes to [onError] as one sentence, and
 * [onDone] runs either way.
 */
internal suspend fun gamesCreateWithPartner(
    client: HappierClient,
    personId: String,
    kind: TableRules.Kind,
    name: String,
    sid: (String) -> String,
    onCreated: (String) -> Unit,
    onError: (String) -> Unit,
    onDone: () -> Unit,
) {
    try {
        // Only people already in the friends list can be asked; the error names them.
        val person = client.friends().firstOrNull { it.id == personId } ?: error("$name пока не в друзьях")
        val id = TablePlay.lobbyWith(client, kind, person)
        onDone()
        onCreated(sid(id))
    } catch (e: CancellationException) {
        onDone()
        throw e
    } catch (e: Throwable) {
        onDone()
        onError(if (e is TablePlay.NoComputer) e.message.orEmpty() else ErrorText.of(e, "Не получилось начать партию — проверьте связь и попробуйте ещё раз"))
    }
}
