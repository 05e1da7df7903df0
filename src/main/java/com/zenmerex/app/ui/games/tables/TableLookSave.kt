package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.games.BoardLook
import com.zenmerex.app.ui.games.GamesPageBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Выбрать оформление через сервер; при ошибке выставить [failed]. */
internal fun chooseLook(scope: kotlinx.coroutines.CoroutineScope, client: HappierClient, failed: MutableState<Boolean>, cosmetic: Cosmetic) {
    // The launch returns at once. Only a failure writes to failed, and it only ever sets it to
    // true, so an earlier error stays flagged after a later success.
    scope.launch { runCatching { client.chooseLook(cosmetic) }.onFailure { failed.value = true } }
}


/** Применить изменение к игровым настройкам аккаунта (read-modify-write); при ошибке выставить [failed]. */
internal fun saveSettings(
    scope: kotlinx.coroutines.CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
    change: (GameSettings) -> GameSettings,
) {
    scope.launch {
        runCatching {
            // The change receives settings parsed from the root passed to this lambda, not the
            // settings the page was drawn with, so it should derive its result from its argument.
            client.updateAccountSettings { root: JsonObject ->
                GameSettings.with(root, change(GameSettings.of(root)))
            }
        }.onFailure { failed.value = true }
    }
}

/** Полоса страницы «Оформление»: «←» и заголовок. */
@Composable
internal fun lookPageBar(onBack: () -> Unit) {
    GamesPageBar(title = "Оформление", onBack = onBack)
}
