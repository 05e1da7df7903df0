/*
 * Saves the side deck as a read-modify-write on the current account settings, then calls onBack on
 * success or sets failed.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.sync.HappierClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Сохраняет выбранную боковую колоду в настройках аккаунта; совпадающая
 * со стандартной колода хранится как null.
 */
internal suspend fun updateSideSet(
  client: HappierClient,
  chosen: List<String>,
  onBack: () -> Unit,
  failed: MutableState<Boolean>,
) {
  runCatching {
    // The game part is read from cur, copied with the new deck and written back.
    client.updateAccountSettings { cur ->
      val gs = GameSettings.of(cur)
      GameSettings.with(
        cur,
        gs.copy(
          sideDeck = chosen.takeIf { sortedSet(it) != sortedSet(TableCards.DEFAULT_SIDE_DECK) },
        ),
      )
    }
  }.onSuccess {
    onBack()
  }.onFailure {
    // Cancellation is rethrown rather than shown as a failed save.
    if (it is CancellationException) throw it
    failed.value = true
  }
}
