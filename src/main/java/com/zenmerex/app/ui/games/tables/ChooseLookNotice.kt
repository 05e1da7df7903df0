/*
 * Puts on the chosen cosmetic through the client and, if the call throws, sets a connection-check
 * message in notice.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.sync.HappierClient

/** Уведомляем только об ошибке. */
internal suspend fun chooseLookNotice(client: HappierClient, cosmetic: Cosmetic, notice: MutableState<String?>) {
    runCatching { client.chooseLook(cosmetic) }.onFailure { notice.value = "Не получилось надеть — проверьте связь" }
}
