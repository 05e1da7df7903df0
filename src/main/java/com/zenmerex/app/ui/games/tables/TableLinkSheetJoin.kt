package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlin.coroutines.cancellation.CancellationException

/* Присоединение к столу по ссылке. При ошибке посадка снимается,
 * а в failed кладётся текст ошибки. */
suspend fun joinTableLink(
    client: HappierClient,
    link: TableLinks.Link,
    sitting: MutableState<Boolean>,
    failed: MutableState<String?>,
) {
    // A failed join is swallowed here; callers learn of it only through failed. Cancellation
    // of the calling coroutine is passed on.
    runCatching { TablePlay.joinByLink(client, link) }
        .onFailure {
            if (it is CancellationException) throw it
            // Success leaves sitting untouched; only a failed join clears it.
            sitting.value = false
            failed.value = ErrorText.of(
                it,
                "Не получилось сесть за стол — попробуйте ещё раз",
            )
        }
}
