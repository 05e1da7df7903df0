/*
 * Builds the board-look settings page: lookPage places tableLookRows inside a settings column and
 * passes it the look, ownership, selection and settings unchanged. Choosing a look goes to
 * chooseLook, and a settings change goes to saveSettings; both get the same coroutine scope,
 * client and failed flag. Two small helpers read and write the selected index held in a
 * MutableState.
 */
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

/** Прочитать выбранный индекс из [state]. */
private fun readIndex(state: MutableState<Int>): Int = state.value

/** Записать выбранный индекс в [state]. */
private fun writeIndex(state: MutableState<Int>, value: Int) {
    // Assigning value notifies Compose, so any composable that reads this state recomposes with
    // the new index.
    state.value = value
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
        // The lambdas capture scope, client and failed here, so the rows receive only callbacks,
        // and both handlers report into the same failed state.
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
