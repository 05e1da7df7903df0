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
private fun chooseLook(scope: kotlinx.coroutines.CoroutineScope, client: HappierClient, failed: MutableState<Boolean>, cosmetic: Cosmetic) {
    // The launch returns at once. Only a failure writes to failed, and it only ever sets it to
    // true, so an earlier error stays flagged after a later success.
    scope.launch { runCatching { client.chooseLook(cosmetic) }.onFailure { failed.value = true } }
}


/** Применить изменение к игровым настройкам аккаунта (read-modify-write); при ошибке выставить [failed]. */
private fun saveSettings(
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

/** Прочитать выбранный индекс из [state]. */
private fun readIndex(state: MutableState<Int>): Int = state.value

/** Записать выбранный индекс в [state]. */
private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}


/** Полоса страницы «Оформление»: «←» и заголовок. */
@Composable
private fun lookPageBar(onBack: () -> Unit) {
    GamesPageBar(title = "Оформление", onBack = onBack)
}

/**
 * Содержимое страницы «Оформление»: колонка настроек шириной 664.dp
 * с отступом 12.dp между строками.
 */
@Composable
private fun lookPage(
    look: BoardLook,
    background: String,
    game: String,
    owned: Set<String>,
    selectedIndex: MutableState<Int>,
    selectedTable: TableStyle,
    proLocked: Boolean,
    selectedFelt: Felt,
    cosmetic: Cosmetic,
    failed: MutableState<Boolean>,
    scope: CoroutineScope,
    client: HappierClient,
    index: Int,
    settings: GameSettings,
) {
    SettingsPageColumn(maxWidth = 664.dp, spacing = 12.dp) {
        // Both callbacks launch in the same scope and report errors through the same failed flag,
        // so a failed look choice and a failed settings save look the same here.
        tableLookRows(
            look = look,
            background = background,
            game = game,
            owned = owned,
            selectedIndex = selectedIndex,
            selectedTable = selectedTable,
            proLocked = proLocked,
            selectedFelt = selectedFelt,
            cosmetic = cosmetic,
            index = index,
            settings = settings,
            onChoose = { chooseLook(scope, client, failed, it) },
            onSave = { change -> saveSettings(scope, client, failed, change) },
        )
    }
}
